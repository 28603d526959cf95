package kr.co.bellario.ackon;


/**
 * When run, passes the fixed event code 3 and this Ackon to the service. getAckon is a static
 * accessor for the public field.
 */
public final class BeaconEventTask implements Runnable {

    private AckonService service;
    public Ackon ackon;

    public BeaconEventTask(AckonService paramService, Ackon paramAckon) {
        service = paramService;
        ackon = paramAckon;
    }

    public static Ackon getAckon(BeaconEventTask paramBeaconEventTask) {
        return paramBeaconEventTask.ackon;
    }

    @Override
    public final void run() {
        this.service.onBeaconEvent(3, this.ackon);
    }
}
