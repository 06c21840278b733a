/*
 * A static getter that returns one layout id, that of the caller-ID tab page.
 */
package pages;

import solredor.VoipChief.R;

/**
 * Layout ids of the pages that are opened by id.
 */
public class FragmentIds {

    /** The caller-ID tab. */
    public static int getLayoutIds() {
        return R.layout.page_caller_id_tab;
    }
}
