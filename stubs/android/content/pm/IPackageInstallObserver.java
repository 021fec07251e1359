// Stand-in for android.content.pm.IPackageInstallObserver, gone from current Android; the vendor
// SDK's SystemInterfaceUtil names it and its Stub.
package android.content.pm;

public interface IPackageInstallObserver extends android.os.IInterface {
    void packageInstalled(String packageName, int returnCode) throws android.os.RemoteException;

    abstract class Stub extends android.os.Binder implements IPackageInstallObserver {
        @Override
        public android.os.IBinder asBinder() {
            return this;
        }
    }
}
