// Stand-in for the printer maker's callback interface (no registry serves it): only the members
// that SunmiWay overrides.
package woyou.aidlservice.jiuiv5;

interface ICallback {
    void onRunResult(boolean isSuccess);
    void onReturnString(String result);
    void onRaiseException(int code, String msg);
    void onPrintResult(int code, String msg);
}
