/*
 * Runnable that restarts scanning on the service held by the receiver that posted it.
 */
package kr.co.bellario.ackon;


final class RestartScanTask implements Runnable {

    private AckonStateReceiver receiver;

    RestartScanTask(AckonStateReceiver receiver) {
        this.receiver = receiver;
    }

    @Override
    public final void run() {
        AckonService.restartScan(receiver.service);
    }
}
