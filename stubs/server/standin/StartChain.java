/*
 * Stand-in for the app's own server, part 1: the start chain. The per-app settings files, the
 * language, retry, version and theme answers, the template and common zips built from the image
 * names the seed lists, the themes/buttons master (BASE_REQUEST) and the app definition
 * (APPS_REQUEST).
 */
package standin;

import java.util.ArrayList;
import java.util.List;

import okhttp3.mockwebserver.MockResponse;
import org.json.JSONException;
import org.json.JSONObject;

import standin.StandInServer.Call;

final class StartChain {
    private StartChain() {
    }

    static void register(StandInServer s) {
        // GET config_base/<appId>/app_setting_<appId>.dat (and app_customize_): the app's settings, encrypted
        s.serve("config_base", call -> {
            JSONObject app = s.app(call.segments.length > 1 ? call.segments[1] : "");
            String name = call.segments[call.segments.length - 1].replaceAll("_\\d+\\.dat$", "");
            JSONObject settings = app == null ? null : app.optJSONObject(name);
            return settings == null ? new MockResponse().setResponseCode(404) : s.dat(settings);
        });
        s.serve("get_language", call -> StandInServer.xml(new JSONObject().put("languages",
                new JSONObject().put("languages", String.join(",", languages(call.app()))))));
        s.serve("update_language", call -> {
            if (call.member() != null) call.member().put("language", call.param("language"));
            return StandInServer.ok();
        });
        s.serve("get_retry_download", call -> StandInServer.xml(call.app().getJSONObject("retry")));
        s.serve("get_version_update", call -> StandInServer.xml(call.app().getJSONObject("version")));
        s.serve("get_theme_id", call -> StandInServer.xml(call.app().getJSONObject("theme")));
        // the common zip holds common/<each language>/... and common/common/...
        s.serve("download_common", call -> {
            List<String> paths = new ArrayList<>();
            for (String language : languages(call.app())) paths.addAll(images(call.app(), "common", language));
            paths.addAll(images(call.app(), "common", "common"));
            return StandInServer.zip("1", paths);
        });
        // the template zip of the language the URL ends with, and template/common/...
        StandInServer.Handler template = call -> {
            List<String> paths = images(call.app(), "template", call.after("language"));
            paths.addAll(images(call.app(), "template", "common"));
            return StandInServer.zip("1", paths);
        };
        s.serve("download_laguage", template);
        s.serve("download_template_update", template);
        s.serve("basis_request", call -> StandInServer.xml(s.seed.getJSONObject("basis")));
        // the app definition, in the language the app asks for when the app offers it
        s.serve("apps_request", call -> {
            JSONObject app = new JSONObject(call.app().getJSONObject("app").toString());
            if (languages(call.app()).contains(call.header("language"))) app.put("language", call.header("language"));
            return StandInServer.xml(app);
        });
    }

    static List<String> languages(JSONObject app) throws JSONException {
        return StandInServer.strings(app.getJSONArray("languages"));
    }

    /** The PNG paths of a zip's folder: "common" + "ja" lists the seed's images.common.lang as common/ja/x.png. */
    private static List<String> images(JSONObject app, String zip, String folder) throws JSONException {
        List<String> paths = new ArrayList<>();
        JSONObject images = app.getJSONObject("images").getJSONObject(zip);
        for (String name : StandInServer.strings(images.optJSONArray(folder.equals("common") ? "common" : "lang"))) {
            paths.add(zip + "/" + folder + "/" + name + ".png");
        }
        return paths;
    }
}
