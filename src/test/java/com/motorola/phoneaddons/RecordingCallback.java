package com.motorola.phoneaddons;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.motorola.android.telephony.IAtCmdServiceCallback;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

/** A callback that keeps, and may print, every report of the services; tests wait for one by name. */
class RecordingCallback implements InvocationHandler {
    final IAtCmdServiceCallback proxy = (IAtCmdServiceCallback) Proxy.newProxyInstance(
            IAtCmdServiceCallback.class.getClassLoader(), new Class<?>[] {IAtCmdServiceCallback.class}, this);
    private final List<Object[]> mReports = new ArrayList<Object[]>(); // each: name, then arguments
    private final boolean mPrint;

    RecordingCallback(boolean print) {
        mPrint = print;
    }

    @Override
    public synchronized Object invoke(Object self, Method method, Object[] args) {
        switch (method.getName()) {
        case "equals":
            return self == args[0];
        case "hashCode":
            return System.identityHashCode(self);
        case "toString":
            return toString();
        }
        Object[] report = new Object[1 + (args == null ? 0 : args.length)];
        report[0] = method.getName();
        if (args != null) {
            System.arraycopy(args, 0, report, 1, args.length);
        }
        if (mPrint) {
            System.out.println("callback " + Arrays.deepToString(report));
        }
        mReports.add(report);
        notifyAll();
        return null;
    }

    /**
     * The arguments of the first report of that name not yet taken, waiting up to 5 s for it while
     * the main thread runs what the services hand to it.
     */
    synchronized Object[] await(String name) throws InterruptedException {
        long end = System.currentTimeMillis() + 5000;
        while (true) {
            for (Iterator<Object[]> it = mReports.iterator(); it.hasNext();) {
                Object[] report = it.next();
                if (report[0].equals(name)) {
                    it.remove();
                    return Arrays.copyOfRange(report, 1, report.length);
                }
            }
            long left = end - System.currentTimeMillis();
            if (left <= 0) {
                throw new AssertionError("no " + name + " among " + this);
            }
            wait(Math.min(left, 10));
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    @Override
    public synchronized String toString() {
        return Arrays.deepToString(mReports.toArray());
    }
}
