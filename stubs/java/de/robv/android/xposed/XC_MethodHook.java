// Stand-in for the Xposed API's XC_MethodHook (de.robv.android.xposed, API 82, served by no registry): the callbacks
// XposedBridge runs around a hooked member, the per-call MethodHookParam, and the Unhook record of one hook.
package de.robv.android.xposed;

import java.lang.reflect.Member;
import java.util.HashMap;
import java.util.Map;

public abstract class XC_MethodHook {
    protected void beforeHookedMethod(MethodHookParam param) throws Throwable { }

    protected void afterHookedMethod(MethodHookParam param) throws Throwable { }

    public static final class MethodHookParam {
        public Member method;
        public Object thisObject;
        public Object[] args;
        private Object result;
        private Throwable throwable;
        boolean returnEarly;
        private Map<String, Object> extras;

        MethodHookParam(Member method, Object thisObject, Object[] args) {
            this.method = method;
            this.thisObject = thisObject;
            this.args = args;
        }

        public Object getResult() { return result; }

        /** In beforeHookedMethod this skips the original member (and the later callbacks' before). */
        public void setResult(Object result) {
            this.result = result;
            throwable = null;
            returnEarly = true;
        }

        public boolean hasThrowable() { return throwable != null; }

        Throwable getThrowable() { return throwable; }

        void setResultQuietly(Object result) {
            this.result = result;
            throwable = null;
        }

        void setThrowable(Throwable throwable) {
            this.throwable = throwable;
            result = null;
        }

        public synchronized Object getObjectExtra(String key) { return extras == null ? null : extras.get(key); }

        public synchronized void setObjectExtra(String key, Object value) {
            if (extras == null) extras = new HashMap<>();
            extras.put(key, value);
        }
    }

    public final class Unhook {
        final Member member;

        Unhook(Member member) { this.member = member; }
    }
}
