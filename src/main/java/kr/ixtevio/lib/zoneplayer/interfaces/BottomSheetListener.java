package kr.ixtevio.lib.zoneplayer.interfaces;

/**
 * Hears the entry chosen in a bottom sheet menu, with the sheet's type.
 */
public interface BottomSheetListener {
    void onBottomSheetListen(int type, int which);
}
