/*
 * Reports test environment and mode flags, plus the test LBS ip and port.
 */
package sg.bigo.opensdk.rtm;

import sg.bigo.common.annotation.Keep;

@Keep
public interface TestEnv {
    boolean isTestEnv();
    boolean isTestMode();
    String getTestLbsIp();
    int getTestLbsPort();
}
