package SeldaLor;

/** The application context of the request the current thread answers. */
public class ApplicationContexts {
    private static final ThreadLocal<ApplicationContext> CURRENT = new ThreadLocal<>();

    private ApplicationContexts() {
    }

    /** The current thread's context, or null when it answers no request. */
    public static ApplicationContext getCurrent() {
        return CURRENT.get();
    }

    /** Makes the context the current thread's; null clears it. */
    public static void setCurrent(ApplicationContext context) {
        if (context == null) {
            // remove drops the thread's entry instead of keeping a null one, so a reused thread
            // holds no stale context.
            CURRENT.remove();
        } else {
            CURRENT.set(context);
        }
    }
}
