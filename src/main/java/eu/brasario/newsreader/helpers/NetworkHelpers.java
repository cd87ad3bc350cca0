package eu.brasario.newsreader.helpers;

import eu.brasario.newsreader.common.Helpers;

/**
 * The network and cache helpers of {@link Helpers} under the name the data classes use, plus the
 * same-site check of the page loaders.
 */
public class NetworkHelpers extends Helpers {

    /**
     * True when the URL contains the page host, e.g. "http://cdn.example.org/a.css" for
     * "example.org"; while the host is not yet known (null) every URL counts.
     */
    public static boolean isUrlIncludingHost(String url, String host) {
        return host == null || (url != null && url.contains(host));
    }
}
