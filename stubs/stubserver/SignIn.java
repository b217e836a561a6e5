/*
 * Stand-in for signing in, which is not rebuilt. It fetches the account of the player that the stub
 * server's data names, and hands it to the app's own Session as a sign-in would.
 */
package stubserver;

import android.content.Context;

import com.brisavik.isoccerplayer.classes.ISHttpClient;
import com.brisavik.isoccerplayer.classes.Session;
import com.loopj.android.http.JsonHttpResponseHandler;

import org.apache.http.Header;
import org.json.JSONObject;

public class SignIn
{
    public static void signIn(final Context context, StubServer server)
    {
        ISHttpClient.get("players/" + server.signedInId, null, new JsonHttpResponseHandler()
        {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject account)
            {
                Session session = Session.getInstance(context);
                session.loadAccountFromDict(account);
                session.setTokenFromHeaders(headers);
                session.saveSessionToUserPrefs();
                session.identifyUser();
                session.updateCurrentTeamSession();
            }
        });
    }
}
