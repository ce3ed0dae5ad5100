// Stand-in for Minecraft's AbortedFileFixException: a world's file fix stopped before it changed anything more.
package net.minecraft.util.filefix;

public class AbortedFileFixException extends Exception {
    private static final long serialVersionUID = 1L;

    public AbortedFileFixException(Throwable cause) {
        super("File fix aborted: " + cause.getMessage(), cause);
    }
}
