package kr.ixtevio.lib.zoneplayer.network;

/**
 * Hears the reply text of an authorization request.
 */
public interface AuthorizationListener {
    void onAuthorization(String result);
}
