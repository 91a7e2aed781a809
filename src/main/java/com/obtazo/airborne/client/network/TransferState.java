package com.obtazo.airborne.client.network;

/**
 * Possible value for transfer states
 */
enum TransferState {
    /**
     * Each index is set explicitly so it does not depend on declaration order. Here it equals the
     * ordinal.
     */
    FINISHED(0),
    ABORTED(1),
    WAITING(2),
    TRANSFERRING(3),
    WAIT_FOR_ACK(4),;

    private final int index;

    TransferState(int index) {
        this.index = index;
    }

    /**
     * Returns index of the state
     *
     * @return State index
     */
    public int index() {
        return index;
    }
}
