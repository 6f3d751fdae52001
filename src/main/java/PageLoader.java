/*
 * Loads one screen of remote content on a background thread: it builds query parameters, fetches
 * page text and images either through the display's fetch with the proxy base (fetchMode 1) or
 * through HttpLoader.download with the direct base, and hands each parsed page and then the images
 * of its part rows to ContentManager.display. Which pages are requested depends on
 * ContentManager.mode and the cache flags. It reads the static tables categoryIds, itemIds and
 * itemRows, which this class itself only clears. On success and on any Exception, run ends by
 * setting loadDone, clearing HttpLoader.loading and setting status 1.
 */
import java.util.Vector;

public final class PageLoader implements Runnable {

    /**
     * Image bytes for the current part row; iconData is reset for each row, while bannerData and
     * thumbData are overwritten only by rows of their own type.
     */
    private byte[] bannerData = null, thumbData = null;
    public static int pageTotal, pageIndex;
    private byte[] iconData = null;
    /**
     * One id per item image; the cached mode-1 branch fetches one image per entry and needs this
     * array non-null.
     */
    public static String[] itemIds, extraKeys;
    private Vector dataParts;
    /**
     * Indexed by part row; element 0 of each row is itself a Vector whose entries 0, 2 and 3 are
     * read as part type, image id and icon id.
     */
    public static Vector[] itemRows;
    /**
     * Decoded page texts, one per request in run; each starts as "" so a failed download is parsed
     * as empty text.
     */
    private String pageTextA, pageTextB, pageTextC, pageTextD, pageTextE, pageTextF;
    /**
     * Entry 0 is the category used for image requests and for the page requests of the cached
     * branch; entry 6 is the part-row count as decimal text.
     */
    public static String[] categoryIds = new String[8];

    public final void run() {
        try {
            String[] paramsA, paramsB, paramsC;
            byte[] contentDataA, contentDataB, contentDataC;
            // Mode 1 without a ready cache, or on a forced refresh, loads the two pages of
            // categoryArgs[0]; otherwise mode 1 first loads category "0" with its item images and
            // then the two pages of categoryIds[0]; mode 3 loads a single page.
            if (ContentManager.mode == 1 && (ContentManager.fullRefresh || ( ! ContentManager.cacheReady))) {
                // Offset "-1" fills display page 8 and part target 2; offset "0" below fills page
                // 7 and part target 1.
                paramsA = buildParams(HttpLoader.categoryArgs[0], "-1");
                // fetchMode 1 sends the request through the display and the proxy base, any other
                // value downloads from the direct base; both use the same parameters, and a null
                // result leaves the page text empty.
                contentDataA = (ContentManager.fetchMode == 1) ? ContentManager.display.fetch(ContentManager.buildUrl(new StringBuffer().append(HttpLoader.proxyBase).append(ContentManager.pageUrl).toString(), paramsA, false), "") : HttpLoader.download(ContentManager.buildUrl(new StringBuffer().append(HttpLoader.directBase).append(ContentManager.pageUrl).toString(), paramsA, false), "");
                pageTextA = "";
                if (null != contentDataA) {
                    pageTextA = new String(contentDataA, "UTF-8");
                }
                // Part images are fetched only for a page that parsed; otherwise the page slot is
                // still shown, with empty text, so the display is updated either way.
                if (ContentManager.display.parsePage(pageTextA, false, true)) {
                    // The first argument is true when inlineDisplay is off, fullRefresh is set or
                    // cacheReady is false; sendPageParts passes the same value on as its update
                    // flag.
                    ContentManager.display.showPage(( ! ContentManager.inlineDisplay) || ContentManager.fullRefresh || ( ! ContentManager.cacheReady), pageTextA, 8);
                    sendPageParts(2, ( ! ContentManager.inlineDisplay) || ContentManager.fullRefresh || ( ! ContentManager.cacheReady));
                } else {
                    ContentManager.display.showPage(( ! ContentManager.inlineDisplay) || ContentManager.fullRefresh || ( ! ContentManager.cacheReady), "", 8);
                }
                paramsB = buildParams(HttpLoader.categoryArgs[0], "0");
                contentDataB = (ContentManager.fetchMode == 1) ? ContentManager.display.fetch(ContentManager.buildUrl(new StringBuffer().append(HttpLoader.proxyBase).append(ContentManager.pageUrl).toString(), paramsB, false), "") : HttpLoader.download(ContentManager.buildUrl(new StringBuffer().append(HttpLoader.directBase).append(ContentManager.pageUrl).toString(), paramsB, false), "");
                pageTextB = "";
                if (null != contentDataB) {
                    pageTextB = new String(contentDataB, "UTF-8");
                }
                if (ContentManager.display.parsePage(pageTextB, false, true)) {
                    ContentManager.display.showPage(( ! ContentManager.inlineDisplay) || ContentManager.fullRefresh || ( ! ContentManager.cacheReady), pageTextB, 7);
                    sendPageParts(1, ( ! ContentManager.inlineDisplay) || ContentManager.fullRefresh || ( ! ContentManager.cacheReady));
                } else {
                    ContentManager.display.showPage(( ! ContentManager.inlineDisplay) || ContentManager.fullRefresh || ( ! ContentManager.cacheReady), "", 7);
                }
            } else if (ContentManager.mode == 1) {
                // Category "0" at offset "0" is the only page parsed with the first parsePage flag
                // set; it fills page 6 and part target 0.
                paramsC = buildParams("0", "0");
                contentDataC = (ContentManager.fetchMode == 1) ? ContentManager.display.fetch(ContentManager.buildUrl(new StringBuffer().append(HttpLoader.proxyBase).append(ContentManager.pageUrl).toString(), paramsC, false), "") : HttpLoader.download(ContentManager.buildUrl(new StringBuffer().append(HttpLoader.directBase).append(ContentManager.pageUrl).toString(), paramsC, false), "");
                pageTextD = "";
                if (null != contentDataC) {
                    pageTextD = new String(contentDataC, "UTF-8");
                }
                if (ContentManager.display.parsePage(pageTextD, true, true)) {
                    ContentManager.display.showPage(( ! ContentManager.inlineDisplay) || ContentManager.fullRefresh || ( ! ContentManager.cacheReady), pageTextD, 6);
                    sendPageParts(0, ( ! ContentManager.inlineDisplay) || ContentManager.fullRefresh || ( ! ContentManager.cacheReady));
                } else {
                    ContentManager.display.showPage(( ! ContentManager.inlineDisplay) || ContentManager.fullRefresh || ( ! ContentManager.cacheReady), "", 6);
                }
                // One image per item id, requested by "in" under categoryIds[0]; insertElementAt
                // at the current count appends, and null downloads are kept so positions match
                // itemIds.
                Vector itemImages = new Vector();
                int itemIndex = 0;
                while (itemIndex < itemIds.length) {
                    contentDataB = (ContentManager.fetchMode == 1) ? ContentManager.display.fetch(ContentManager.buildUrl(new StringBuffer().append(HttpLoader.proxyBase).append(ContentManager.imageUrl).toString(), new String[]{"cn", ContentManager.clientName, "ca", categoryIds[0], "in", itemIds[itemIndex], "w", ContentManager.screenWidth, "h", ContentManager.screenHeight}, false), "") : HttpLoader.download(ContentManager.buildUrl(new StringBuffer().append(HttpLoader.directBase).append(ContentManager.imageUrl).toString(), new String[]{"cn", ContentManager.clientName, "ca", categoryIds[0], "in", itemIds[itemIndex], "w", ContentManager.screenWidth, "h", ContentManager.screenHeight}, false), "");
                    itemImages.insertElementAt(contentDataB, itemIndex);
                    itemIndex++;
                }
                // showItems runs only with at least one item, and its flag leaves out cacheReady,
                // which was true when this branch was chosen.
                if (itemIds.length != 0) {
                    ContentManager.display.showItems(itemImages, ( ! ContentManager.inlineDisplay) || ContentManager.fullRefresh);
                }
                // The same two offset requests as the uncached branch, but under categoryIds[0]
                // instead of categoryArgs[0].
                paramsA = buildParams(categoryIds[0], "-1");
                contentDataA = (ContentManager.fetchMode == 1) ? ContentManager.display.fetch(ContentManager.buildUrl(new StringBuffer().append(HttpLoader.proxyBase).append(ContentManager.pageUrl).toString(), paramsA, false), "") : HttpLoader.download(ContentManager.buildUrl(new StringBuffer().append(HttpLoader.directBase).append(ContentManager.pageUrl).toString(), paramsA, false), "");
                pageTextE = "";
                if (null != contentDataA) {
                    pageTextE = new String(contentDataA, "UTF-8");
                }
                if (ContentManager.display.parsePage(pageTextE, false, true)) {
                    ContentManager.display.showPage(( ! ContentManager.inlineDisplay) || ContentManager.fullRefresh || ( ! ContentManager.cacheReady), pageTextE, 8);
                    sendPageParts(2, ( ! ContentManager.inlineDisplay) || ContentManager.fullRefresh || ( ! ContentManager.cacheReady));
                } else {
                    ContentManager.display.showPage(( ! ContentManager.inlineDisplay) || ContentManager.fullRefresh || ( ! ContentManager.cacheReady), "", 8);
                }
                paramsB = buildParams(categoryIds[0], "0");
                contentDataB = (ContentManager.fetchMode == 1) ? ContentManager.display.fetch(ContentManager.buildUrl(new StringBuffer().append(HttpLoader.proxyBase).append(ContentManager.pageUrl).toString(), paramsB, false), "") : HttpLoader.download(ContentManager.buildUrl(new StringBuffer().append(HttpLoader.directBase).append(ContentManager.pageUrl).toString(), paramsB, false), "");
                pageTextF = "";
                if (null != contentDataB) {
                    pageTextF = new String(contentDataB, "UTF-8");
                }
                if (ContentManager.display.parsePage(pageTextF, false, true)) {
                    ContentManager.display.showPage(( ! ContentManager.inlineDisplay) || ContentManager.fullRefresh || ( ! ContentManager.cacheReady), pageTextF, 7);
                    sendPageParts(1, ( ! ContentManager.inlineDisplay) || ContentManager.fullRefresh || ( ! ContentManager.cacheReady));
                } else {
                    ContentManager.display.showPage(( ! ContentManager.inlineDisplay) || ContentManager.fullRefresh || ( ! ContentManager.cacheReady), "", 7);
                }
            } else if (ContentManager.mode == 3) {
                // Mode 3 passes both category arguments and uses inlineDisplay alone as the flag,
                // filling page 9 and part target 3.
                paramsA = buildParams(HttpLoader.categoryArgs[0], HttpLoader.categoryArgs[1]);
                contentDataA = (ContentManager.fetchMode == 1) ? ContentManager.display.fetch(ContentManager.buildUrl(new StringBuffer().append(HttpLoader.proxyBase).append(ContentManager.pageUrl).toString(), paramsA, false), "") : HttpLoader.download(ContentManager.buildUrl(new StringBuffer().append(HttpLoader.directBase).append(ContentManager.pageUrl).toString(), paramsA, false), "");
                pageTextC = "";
                if (null != contentDataA) {
                    pageTextC = new String(contentDataA, "UTF-8");
                }
                if (ContentManager.display.parsePage(pageTextC, false, true)) {
                    ContentManager.display.showPage(ContentManager.inlineDisplay, pageTextC, 9);
                    sendPageParts(3, ContentManager.inlineDisplay);
                } else {
                    ContentManager.display.showPage(ContentManager.inlineDisplay, "", 9);
                }
            }
            // Completion is signalled here on success and again in the catch on failure, so
            // loadDone, loading and status 1 are set either way.
            ContentManager.loadDone = true;
            // Mode 1 calls HttpLoader.retry while retryCount is below 2, raising the count each
            // time; counts 0 and 1 retry, 2 does not.
            if (ContentManager.mode == 1 && ContentManager.retryCount < 2) {
                ContentManager.retryCount ++;
                HttpLoader.retry();
            }
            HttpLoader.loading = false;
            ContentManager.setStatus(1);
        } catch (Exception e) {
            ContentManager.loadDone = true;
            HttpLoader.loading = false;
            ContentManager.setStatus(1);
        }
    }

    /**
     * Nulls all four tables, including categoryIds, which otherwise starts as an 8-slot array.
     */
    public static void clearCache() {
        itemIds = null;
        extraKeys = null;
        categoryIds = null;
        itemRows = null;
    }

    /**
     * For each of the first categoryIds[6] rows, fetches the row's images and passes the non-null
     * ones to showPageParts; only types 1 and 2 are handled, other types are skipped.
     */
    private void sendPageParts(int targetPage, boolean updateFlag) {
        // A non-numeric count, a missing table or fewer rows than the count throws, which ends
        // run's loading through its catch.
        int rowCount = Integer.parseInt(categoryIds[6]);
        int rowIndex = 0;
        while (rowIndex < rowCount) {
            Vector partRow;
            this.iconData = null;
            // first column of each row holds the part type
            switch (Integer.valueOf((String) (partRow = (Vector) itemRows[rowIndex].elementAt(0)).elementAt(0)).intValue()) {
                case 1:
                    // A type 1 row whose image id is "-1" is skipped entirely, even when it has an
                    // icon id.
                    if (partRow.elementAt(2).equals("-1")) {
                        break;
                    }
                    // The image id goes under key "ii" and the icon id under "ai", both for
                    // categoryIds[0] at the screen size.
                    this.bannerData = (ContentManager.fetchMode == 1) ? ContentManager.display.fetch(ContentManager.buildUrl(new StringBuffer().append(HttpLoader.proxyBase).append(ContentManager.imageUrl).toString(), new String[]{"cn", ContentManager.clientName, "ca", categoryIds[0], "ii", (String) partRow.elementAt(2), "w", ContentManager.screenWidth, "h", ContentManager.screenHeight}, false), "") : HttpLoader.download(ContentManager.buildUrl(new StringBuffer().append(HttpLoader.directBase).append(ContentManager.imageUrl).toString(), new String[]{"cn", ContentManager.clientName, "ca", categoryIds[0], "ii", (String) partRow.elementAt(2), "w", ContentManager.screenWidth, "h", ContentManager.screenHeight}, false), "");
                    // iconData is cleared for each row, so a row whose element 3 is "-1" has no
                    // icon.
                    if ( ! partRow.elementAt(3).equals("-1")) {
                        this.iconData = (ContentManager.fetchMode == 1) ? ContentManager.display.fetch(ContentManager.buildUrl(new StringBuffer().append(HttpLoader.proxyBase).append(ContentManager.imageUrl).toString(), new String[]{"cn", ContentManager.clientName, "ca", categoryIds[0], "ai", (String) partRow.elementAt(3), "w", ContentManager.screenWidth, "h", ContentManager.screenHeight}, false), "") : HttpLoader.download(ContentManager.buildUrl(new StringBuffer().append(HttpLoader.directBase).append(ContentManager.imageUrl).toString(), new String[]{"cn", ContentManager.clientName, "ca", categoryIds[0], "ai", (String) partRow.elementAt(3), "w", ContentManager.screenWidth, "h", ContentManager.screenHeight}, false), "");
                    }
                    // Nothing is shown for a row whose requests both returned null; otherwise
                    // dataParts holds one or two entries, image before icon.
                    if (null == this.bannerData && null == this.iconData) {
                        break;
                    } else {
                        this.dataParts = new Vector();
                        if (null != this.bannerData) {
                            this.dataParts.addElement(this.bannerData);
                        }
                        if (null != this.iconData) {
                            this.dataParts.addElement(this.iconData);
                        }
                    }
                    // The third showPageParts argument is true only for row 0.
                    if (rowIndex == 0) {
                        ContentManager.display.showPageParts(updateFlag, targetPage, true, this.dataParts);
                        break;
                    } else {
                        ContentManager.display.showPageParts(updateFlag, targetPage, false, this.dataParts);
                    }
                    break;
                // Type 2 works like type 1 except that its image is fetched even when the id is
                // "-1", and it is kept in thumbData.
                case 2:
                    this.thumbData = (ContentManager.fetchMode == 1) ? ContentManager.display.fetch(ContentManager.buildUrl(new StringBuffer().append(HttpLoader.proxyBase).append(ContentManager.imageUrl).toString(), new String[]{"cn", ContentManager.clientName, "ca", categoryIds[0], "ii", (String) partRow.elementAt(2), "w", ContentManager.screenWidth, "h", ContentManager.screenHeight}, false), "") : HttpLoader.download(ContentManager.buildUrl(new StringBuffer().append(HttpLoader.directBase).append(ContentManager.imageUrl).toString(), new String[]{"cn", ContentManager.clientName, "ca", categoryIds[0], "ii", (String) partRow.elementAt(2), "w", ContentManager.screenWidth, "h", ContentManager.screenHeight}, false), "");
                    if ( ! partRow.elementAt(3).equals("-1")) {
                        this.iconData = (ContentManager.fetchMode == 1) ? ContentManager.display.fetch(ContentManager.buildUrl(new StringBuffer().append(HttpLoader.proxyBase).append(ContentManager.imageUrl).toString(), new String[]{"cn", ContentManager.clientName, "ca", categoryIds[0], "ai", (String) partRow.elementAt(3), "w", ContentManager.screenWidth, "h", ContentManager.screenHeight}, false), "") : HttpLoader.download(ContentManager.buildUrl(new StringBuffer().append(HttpLoader.directBase).append(ContentManager.imageUrl).toString(), new String[]{"cn", ContentManager.clientName, "ca", categoryIds[0], "ai", (String) partRow.elementAt(3), "w", ContentManager.screenWidth, "h", ContentManager.screenHeight}, false), "");
                    }
                    if (null == this.thumbData && null == this.iconData) {
                        break;
                    } else {
                        this.dataParts = new Vector();
                        if (null != this.thumbData) {
                            this.dataParts.addElement(this.thumbData);
                        }
                        if (null != this.iconData) {
                            this.dataParts.addElement(this.iconData);
                        }
                    }
                    if (rowIndex == 0) {
                        ContentManager.display.showPageParts(updateFlag, targetPage, true, this.dataParts);
                        break;
                    } else {
                        ContentManager.display.showPageParts(updateFlag, targetPage, false, this.dataParts);
                    }
                    break;
            }
            rowIndex ++;
        }
    }

    /**
     * Builds flat key/value pairs for buildUrl: client name, session, category, offset, the fixed
     * v value, screen size and client id; e.g. category "0" and offset "-1" give ..., "ca", "0",
     * "oi", "-1", ....
     */
    private static String[] buildParams(String category, String offset) {
        return new String[]{"cn", ContentManager.clientName, "s", HttpLoader.sessionArgs[0], "ca", category, "oi", offset, "v", "1896", "w", ContentManager.screenWidth, "h", ContentManager.screenHeight, "ci", ContentManager.clientId};
    }
}
