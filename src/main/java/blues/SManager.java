/*
 * Installs one process-wide SecurityManager that forwards every check to the security manager of
 * the container that the current call stack maps to. init creates the instance and registers it
 * with System. Each check first calls get, which hands the stack's class context to
 * Privileged.getContainer and takes that container's securityManager field. When get yields null,
 * either because no container applies or because the container has no manager, the check returns
 * without throwing, so the action is allowed. getThreadGroup falls back to the inherited behaviour
 * in that case.
 */
package blues;

import java.io.FileDescriptor;
import java.net.InetAddress;
import java.security.Permission;

public final class SManager extends SecurityManager {
    /**
     * Assigned before setSecurityManager runs, so any check triggered during or after installation
     * finds it non-null; get dereferences it and would throw NullPointerException before init.
     */
    private static SManager m= null;

    public static void init() {
        m= new SManager();
        System.setSecurityManager(m);
    }

    /**
     * Static synchronized, so checks from all threads are serialized on SManager.class.
     * getClassContext lists the classes on the calling stack, and the container is chosen from
     * that list each time.
     */
    private static synchronized SecurityManager get() {
        Container container= Privileged.getContainer(m.getClassContext());
        return (null == container ? null : container.securityManager);
    }

    /**
     * A delegate either returns normally, which grants the permission, or throws
     * SecurityException, which propagates unchanged to the caller of the check.
     */
    public void checkPermission(Permission p) {
        SecurityManager s= get();
        if (null != s) {
            s.checkPermission(p);
        }
    }

    /**
     * The context object is passed through untouched, so the delegate interprets it exactly as it
     * would when installed directly.
     */
    public void checkPermission(Permission p, Object ctx) {
        SecurityManager s= get();
        if (null != s) {
            s.checkPermission(p, ctx);
        }
    }

    public void checkCreateClassLoader() {
        SecurityManager s= get();
        if (null != s) {
            s.checkCreateClassLoader();
        }
    }

    public void checkAccess(Thread t) {
        SecurityManager s= get();
        if (null != s) {
            s.checkAccess(t);
        }
    }

    public void checkAccess(ThreadGroup g) {
        SecurityManager s= get();
        if (null != s) {
            s.checkAccess(g);
        }
    }

    /**
     * With no delegate this returns normally, so System.exit is not blocked for code outside any
     * container.
     */
    public void checkExit(int status) {
        SecurityManager s= get();
        if (null != s) {
            s.checkExit(status);
        }
    }

    public void checkExec(String cmd) {
        SecurityManager s= get();
        if (null != s) {
            s.checkExec(cmd);
        }
    }

    public void checkLink(String lib) {
        SecurityManager s= get();
        if (null != s) {
            s.checkLink(lib);
        }
    }

    public void checkRead(FileDescriptor f) {
        SecurityManager s= get();
        if (null != s) {
            s.checkRead(f);
        }
    }

    public void checkRead(String fn) {
        SecurityManager s= get();
        if (null != s) {
            s.checkRead(fn);
        }
    }

    public void checkRead(String fn, Object ctx) {
        SecurityManager s= get();
        if (null != s) {
            s.checkRead(fn, ctx);
        }
    }

    public void checkWrite(FileDescriptor f) {
        SecurityManager s= get();
        if (null != s) {
            s.checkWrite(f);
        }
    }

    public void checkWrite(String fn) {
        SecurityManager s= get();
        if (null != s) {
            s.checkWrite(fn);
        }
    }

    public void checkDelete(String fn) {
        SecurityManager s= get();
        if (null != s) {
            s.checkDelete(fn);
        }
    }

    public void checkConnect(String host, int port) {
        SecurityManager s= get();
        if (null != s) {
            s.checkConnect(host, port);
        }
    }

    public void checkConnect(String host, int port, Object ctx) {
        SecurityManager s= get();
        if (null != s) {
            s.checkConnect(host, port, ctx);
        }
    }

    public void checkListen(int port) {
        SecurityManager s= get();
        if (null != s) {
            s.checkListen(port);
        }
    }

    public void checkAccept(String host, int port) {
        SecurityManager s= get();
        if (null != s) {
            s.checkAccept(host, port);
        }
    }

    public void checkMulticast(InetAddress maddr) {
        SecurityManager s= get();
        if (null != s) {
            s.checkMulticast(maddr);
        }
    }

    public void checkMulticast(InetAddress maddr, byte ttl) {
        SecurityManager s= get();
        if (null != s) {
            s.checkMulticast(maddr, ttl);
        }
    }

    public void checkPropertiesAccess() {
        SecurityManager s= get();
        if (null != s) {
            s.checkPropertiesAccess();
        }
    }

    public void checkPropertyAccess(String key) {
        SecurityManager s= get();
        if (null != s) {
            s.checkPropertyAccess(key);
        }
    }

    public void checkPrintJobAccess() {
        SecurityManager s= get();
        if (null != s) {
            s.checkPrintJobAccess();
        }
    }

    /**
     * Every check method follows the same pattern: find the delegate and, only if one exists,
     * forward the arguments as they are.
     */
    public void checkPackageAccess(String pkg) {
        SecurityManager s= get();
        if (null != s) {
            s.checkPackageAccess(pkg);
        }
    }

    public void checkPackageDefinition(String pkg) {
        SecurityManager s= get();
        if (null != s) {
            s.checkPackageDefinition(pkg);
        }
    }

    public void checkSetFactory() {
        SecurityManager s= get();
        if (null != s) {
            s.checkSetFactory();
        }
    }

    public void checkSecurityAccess(String target) {
        SecurityManager s= get();
        if (null != s) {
            s.checkSecurityAccess(target);
        }
    }

    /**
     * Without a delegate, SecurityManager's own getThreadGroup supplies the result, which is the
     * current thread's group.
     */
    public ThreadGroup getThreadGroup() {
        SecurityManager s= get();
        if (null != s) {
            return s.getThreadGroup();
        }
        return super.getThreadGroup();
    }

    /**
     * Acts as a recursion guard. The class context is captured in get before getContainer is
     * entered, so Privileged appears in it only when a check fires inside getContainer, for
     * example from Container.my(). Such a nested check then resolves to no container and passes
     * instead of recursing back into get.
     */
    private static class Privileged {
        // No container applies while Privileged itself is on the call stack.
        static Container getContainer(Class[] ctx) {
            for (int i= 0; i < ctx.length; i++) {
                // Class equality is identity, so only this exact nested class matches, not
                // subclasses or same-named classes from other loaders.
                if (ctx[i].equals(Privileged.class)) {
                    return null;
                }
                }
            return Container.my();
        }
    }
}
