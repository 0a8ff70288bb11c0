/*
 * Starting MainActivity with the server unreachable must show the no-network dialog, with its
 * title and message from resources, and set up nothing else. The static product list, the time
 * spinner's adapter, the map and the Play services client all stay null.
 */
package edu.valdezo.ssec.isee;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.widget.Spinner;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * No server: run in its own JVM, whose hosts file resolves none of the server's names.
 */
public class NoServerTest extends AppTestBase {

    @Test
    public void withoutServerTheNoNetDialogIsAllThatIsSetUp() throws Exception {
        MainActivity ma = start(null);

        // The latest dialog must be the no-network one, so no other dialog may open after it.
        AlertDialog alert = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertEquals(ma.getString(R.string.no_net_title), shadowOf(alert).getTitle().toString());
        assertEquals(ma.getString(R.string.no_net_msg), shadowOf(alert).getMessage().toString());
        assertNull(MainActivity.allProducts);
        assertNull(((Spinner) ma.findViewById(R.id.timechooser)).getAdapter());
        assertNull(get(ma, "mMap"));
        assertNull(get(ma, "mGoogleApiClient"));
    }
}
