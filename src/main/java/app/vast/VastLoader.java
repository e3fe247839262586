/*
 * Loads a VAST document and follows wrapper ads on the same request: each response is buffered,
 * parsed, merged with the previous wrapper's chain, and while it still starts with a wrapper its
 * tag URI is enqueued so handleResponse runs again. The first non-wrapper chain goes to onSuccess.
 */
package app.vast;

import android.util.Log;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.ParserConfigurationException;

import okhttp3.Response;

import org.w3c.dom.Document;
import org.xml.sax.SAXException;

import app.http.Callback;
import app.http.Request;
import app.loader.XmlLoader;
import app.model.AdChain;
import app.model.AdElement;

public class VastLoader extends Request<AdChain> {

    protected List<AdChain> loadedAds = new ArrayList<>();
    private AdChain rootAd;
    private int depth = 0;

    @Override
    protected void handleResponse(Response response, Callback<AdChain> callback) throws VastException, IOException, ParserConfigurationException, SAXException {
        // The bytes are buffered once, then parsed and also handed to the AdChain.
        byte[] byteArray = XmlLoader.readBytes(response.body().byteStream());
        InputStream bis = new ByteArrayInputStream(byteArray);
        Document root = XmlLoader.parseXml(bis);
        List<AdElement> ads = VastParser.parseAds(root);
        // When the default lookup finds no ads, parsing retries under the /VAST path.
        if (ads.size() < 1) {
            ads = VastParser.parseAds(root, "/VAST");
        }

        AdChain chain = new AdChain(ads, byteArray);

        loadedAds.add(chain);

        AdChain previousChain = rootAd;
        if (previousChain != null) {
            VastParser.mergeAd(chain, previousChain);
        }

        if (chain.startsWithWrapper()) {
            rootAd = chain;
            // Example: depth reaches 10 on the tenth wrapper, which is still followed; the
            // eleventh reaches 11 and fails, so at most ten tag URIs are fetched beyond the first
            // request.
            depth++;
            if (depth > 10) {
                callback.onError(new VastException("Depth limit exceeded"));
                return;
            }

            String adTagURI = chain.getWrapperAd().wrapperTag;

            Log.d("VASTLoader", "adTagURI: " + adTagURI);

            this.enqueue(adTagURI);
        } else {
            callback.onSuccess(chain);
        }
    }

    @Override
    public void reset() {
        super.reset();
        // Clears the hop count and the last wrapper so a reused loader starts a new chain at
        // depth 0.
        depth = 0;
        rootAd = null;
    }
}
