// Stands in for the Shizuku server (a shell-uid process the Shizuku app starts) behind the served
// dev.rikka.shizuku:api: it grants the permission when the app attaches and starts each user service in a process of
// its own. Here that process is a class loader that defines the app's classes anew (as Shizuku's app_process loads
// them from the APK), with java.lang.ProcessBuilder remapped to Shell, so the service's shell commands are recorded,
// not run. Shell answers like the device's tools: `am start` waits (as `am start -W`) until the test has shown the
// activity.
package io.github.gartarix.tingyu;

import android.content.ComponentName;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;

import moe.shizuku.server.IRemoteProcess;
import moe.shizuku.server.IShizukuApplication;
import moe.shizuku.server.IShizukuService;
import moe.shizuku.server.IShizukuServiceConnection;

import org.objectweb.asm.ClassReader;
import org.objectweb.asm.ClassWriter;
import org.objectweb.asm.Type;
import org.objectweb.asm.commons.ClassRemapper;
import org.objectweb.asm.commons.SimpleRemapper;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

public final class ShizukuStandIn extends IShizukuService.Stub {
    private final ClassLoader app;
    public volatile IBinder userService;

    ShizukuStandIn(ClassLoader app) { this.app = app; }

    @Override public void attachApplication(IShizukuApplication application, Bundle args) throws RemoteException {
        Bundle reply = new Bundle();
        reply.putInt("shizuku:attach-reply-uid", 2000);
        reply.putInt("shizuku:attach-reply-version", 13);
        reply.putBoolean("shizuku:attach-reply-permission-granted", true);
        application.bindApplication(reply);
    }

    @Override public int addUserService(IShizukuServiceConnection connection, Bundle options) throws RemoteException {
        ComponentName component = options.getParcelable("shizuku:user-service-arg-component");
        try {
            userService = (IBinder) new ShellProcess(app).loadClass(component.getClassName())
                    .getDeclaredConstructor().newInstance();
        } catch (ReflectiveOperationException error) {
            throw new IllegalStateException(error);
        }
        connection.connected(userService);
        return 0;
    }

    @Override public int getVersion() { return 13; }
    @Override public int getUid() { return 2000; }
    @Override public int checkPermission(String permission) { return 0; }
    @Override public IRemoteProcess newProcess(String[] cmd, String[] env, String dir) { throw new UnsupportedOperationException(); }
    @Override public String getSELinuxContext() { return "u:r:shell:s0"; }
    @Override public String getSystemProperty(String name, String fallback) { return fallback; }
    @Override public void setSystemProperty(String name, String value) { }
    @Override public int removeUserService(IShizukuServiceConnection connection, Bundle options) { return 0; }
    @Override public void requestPermission(int requestCode) { }
    @Override public boolean checkSelfPermission() { return true; }
    @Override public boolean shouldShowRequestPermissionRationale() { return false; }
    @Override public void exit() { }
    @Override public void attachUserService(IBinder binder, Bundle options) { }
    @Override public void dispatchPackageChanged(Intent intent) { }
    @Override public boolean isHidden(int uid) { return false; }
    @Override public void dispatchPermissionConfirmationResult(int uid, int requestCode, int result, Bundle data) { }
    @Override public int getFlagsForUid(int uid, int mask) { return 0; }
    @Override public void updateFlagsForUid(int uid, int mask, int value) { }

    /** The user service's process: the app's package defined again, ProcessBuilder calls going to Shell. */
    static final class ShellProcess extends ClassLoader {
        private static final String PACKAGE = "io.github.gartarix.tingyu.";

        ShellProcess(ClassLoader parent) { super(parent); }

        @Override protected Class<?> loadClass(String name, boolean resolve) throws ClassNotFoundException {
            if (!name.startsWith(PACKAGE) || name.startsWith(ShizukuStandIn.class.getName())) return super.loadClass(name, resolve);
            synchronized (getClassLoadingLock(name)) {
                Class<?> loaded = findLoadedClass(name);
                if (loaded != null) return loaded;
                try (InputStream in = getParent().getResourceAsStream(name.replace('.', '/') + ".class")) {
                    if (in == null) throw new ClassNotFoundException(name);
                    ClassWriter out = new ClassWriter(0);
                    new ClassReader(in.readAllBytes()).accept(new ClassRemapper(out, new SimpleRemapper(
                            "java/lang/ProcessBuilder", Type.getInternalName(Shell.class))), 0);
                    byte[] bytes = out.toByteArray();
                    return defineClass(name, bytes, 0, bytes.length);
                } catch (java.io.IOException error) {
                    throw new ClassNotFoundException(name, error);
                }
            }
        }
    }

    /** The device's shell tools, recorded. */
    public static final class Shell {
        public static final List<String> commands = new CopyOnWriteArrayList<>();
        public static final BlockingQueue<Launch> launches = new LinkedBlockingQueue<>();
        private final String[] command;

        public Shell(String... command) { this.command = command; }

        public Shell redirectErrorStream(boolean merged) { return this; }

        public Process start() {
            String line = String.join(" ", command);
            commands.add(line);
            CountDownLatch shown = new CountDownLatch(line.startsWith("/system/bin/am start") ? 1 : 0);
            if (shown.getCount() > 0) launches.add(new Launch(command, shown));
            return new Process() {
                @Override public OutputStream getOutputStream() { return OutputStream.nullOutputStream(); }
                @Override public InputStream getInputStream() { return new ByteArrayInputStream(new byte[0]); }
                @Override public InputStream getErrorStream() { return InputStream.nullInputStream(); }
                @Override public int waitFor() throws InterruptedException { shown.await(); return 0; }
                @Override public boolean waitFor(long timeout, TimeUnit unit) throws InterruptedException {
                    return shown.await(timeout, unit);
                }
                @Override public int exitValue() { return 0; }
                @Override public void destroy() { }
            };
        }
    }

    /** One `am start`: its display and session, and the latch the test releases once the activity is shown. */
    public static final class Launch {
        public final int display;
        public final String session;
        public final CountDownLatch shown;

        Launch(String[] command, CountDownLatch shown) {
            List<String> args = List.of(command);
            display = Integer.parseInt(args.get(args.indexOf("--display") + 1));
            session = args.get(args.indexOf("folia_rear_session") + 1);
            this.shown = shown;
        }
    }
}
