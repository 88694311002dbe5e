/*
 * Holds the game identifiers and the backend endpoint URLs, built by joining the host with fixed
 * paths and the game name or id as query values. Each value is a static final String built only
 * from literals and other constants, so it is a compile-time constant fixed at build time.
 */
package id.lanviza.pro.klikfifa;

public class Constant {

    //Global
    public static final String URL_HOST = "api.backend.example";
    /**
     * Sent as the game query value in URL_VERSION and DIRECT_DL_URL.
     */
    public static final String GAME_NAME = "klikfifa";
    /**
     * Sent as the "code" field in every JSON body Connection posts.
     */
    public static final String GAME_CODE = "klff";
    /**
     * Appended as the id query value in most auth URLs below.
     */
    public static final String GAME_ID = "7";

    //Version & Geowl
    public static final String URL_VERSION = "https://version.backend.example/version_wl.php?game=" + Constant.GAME_NAME;
    public static final String URL_ENDPOINT = "https://" + Constant.URL_HOST + "/auth/endpoint_url.php?id=" + Constant.GAME_ID;
    public static final String URL_DOMAIN = "https://" + Constant.URL_HOST + "/auth/getalldomain.php?id=" + Constant.GAME_ID;
    public static final String DIRECT_DL_URL = "https://" + Constant.URL_HOST + "/auth/geturldownload.php?gamename=" + Constant.GAME_NAME;
    public static final String URL_DL_APK = "https://" + Constant.URL_HOST + "/download_skor88.php";
    public static final String URL_INDEX = "https://" + Constant.URL_HOST + "/indexv2.php?id=" + Constant.GAME_ID;

    //External Activity
    public static final String URL_LOGIN = "https://" + Constant.URL_HOST + "/external/api-login.php";
    public static final String URL_REPORT = "https://" + Constant.URL_HOST + "/report_web.php";

    //Controller
    public static final String URL_IP = "https://" + Constant.URL_HOST + "/auth/ipos_lnk.php";
    /**
     * Shared by all four device registration tasks in Connection; the "action" field in the body
     * tells the requests apart.
     */
    public static final String URL_REG_TOKEN = "https://" + Constant.URL_HOST + "/external/mime_device.php";
    public static final String URL_LOGIN_CONF = "https://" + Constant.URL_HOST + "/auth/login_conf.php?id=" + Constant.GAME_ID;

    //Auth
    public static final String URL_PERMISSION = "https://" + Constant.URL_HOST + "/auth/ask_permission.php?id=" + Constant.GAME_ID;
}
