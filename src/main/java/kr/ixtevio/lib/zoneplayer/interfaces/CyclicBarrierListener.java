package kr.ixtevio.lib.zoneplayer.interfaces;

import java.util.concurrent.BrokenBarrierException;

/**
 * Lets a thumbnail worker hand its item over and wait at the barrier the caller keeps.
 */
public interface CyclicBarrierListener {
    void resetBarrier();

    void setItemToUpdate(ZoneDownloadData item);

    void await() throws InterruptedException, BrokenBarrierException;
}
