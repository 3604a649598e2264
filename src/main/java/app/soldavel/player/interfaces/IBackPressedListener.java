package app.soldavel.player.interfaces;

/**
 * The content fragment MainActivity shows takes the Back key through this.
 */
public interface IBackPressedListener {
    void onBackPressed();
}
