/*
 * Unlike PrintManager, print only stores its three arguments in static fields, which each call
 * overwrites, and getPrintJobInfo ignores the id, returning the last job's info, always queued.
 */
package phone;

import android.print.PrintAttributes;
import android.print.PrintDocumentAdapter;
import android.print.PrintJob;
import android.print.PrintJobId;
import android.print.PrintJobInfo;
import android.print.PrintManager;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

/**
 * Stand-in for the phone's print service, the host's part and not VestMail's: Robolectric has no
 * print service, so PrintManager.print returns null there. As a shadow of PrintManager it takes
 * the job, keeps its name, adapter and attributes, and returns the job as queued, as it stays. Use it with
 * {@code @Config(shadows = PrintServiceShadow.class)}.
 */
@Implements(PrintManager.class)
public class PrintServiceShadow {
    public static String jobName;
    public static PrintDocumentAdapter adapter;
    public static PrintAttributes attributes;
    private PrintJobInfo info;

    @RealObject
    private PrintManager realManager;

    @Implementation
    protected PrintJob print(String printJobName, PrintDocumentAdapter documentAdapter, PrintAttributes printAttributes) {
        jobName = printJobName;
        adapter = documentAdapter;
        attributes = printAttributes;
        info = ReflectionHelpers.callConstructor(PrintJobInfo.class);
        ReflectionHelpers.callInstanceMethod(info, "setState", ClassParameter.from(int.class, PrintJobInfo.STATE_QUEUED));
        return ReflectionHelpers.callConstructor(PrintJob.class,
                ClassParameter.from(PrintJobInfo.class, info), ClassParameter.from(PrintManager.class, realManager));
    }

    @Implementation
    protected PrintJobInfo getPrintJobInfo(PrintJobId printJobId) {
        return info;
    }
}
