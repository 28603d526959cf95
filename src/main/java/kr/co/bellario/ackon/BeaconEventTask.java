/*
 * Runnable that, when run, reports event code 3 for its Ackon to AckonService.onBeaconEvent.
 */
package kr.co.bellario.ackon;


public final class BeaconEventTask implements Runnable {

    private AckonService service;
    public Ackon ackon;

    public BeaconEventTask(AckonService service, Ackon ackon) {
        this.service = service;
        this.ackon = ackon;
    }

    public static Ackon getAckon(BeaconEventTask task) {
        return task.ackon;
    }

    @Override
    public final void run() {
        this.service.onBeaconEvent(3, this.ackon);
    }
}
