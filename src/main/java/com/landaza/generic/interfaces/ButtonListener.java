/*
 * Actions a list screen offers for opening a web page or a PDF set.
 */
package com.landaza.generic.interfaces;

import java.util.List;

public interface ButtonListener {
    void openWebView(String title, String url, boolean isExternalLink);

    void openPDF(int position, List<String> urlArray);
}
