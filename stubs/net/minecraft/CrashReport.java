// Stand-in for Minecraft's net.minecraft.CrashReport: not the real class; only the members Skein uses, with plain bodies.
package net.minecraft;

/** What went wrong, and where: a title and the exception behind it. */
public class CrashReport {
    private final String title;
    private final Throwable exception;

    public CrashReport(String title, Throwable exception) {
        this.title = title;
        this.exception = exception;
    }

    public static CrashReport forThrowable(Throwable exception, String title) {
        // A ReportedException already carries a report; its own is reused.
        if (exception instanceof ReportedException reported) {
            return reported.getReport();
        }
        return new CrashReport(title, exception);
    }

    public String getTitle() {
        return this.title;
    }

    public Throwable getException() {
        return this.exception;
    }

    @Override
    public String toString() {
        return "---- Crash report ----\n" + this.title + "\n" + this.exception;
    }
}
