/*
 * Robolectric tests for the four detail screens. check opens a list screen, clicks a row, follows
 * the started intent into the detail activity and compares its text fields. It then waits for the
 * downloaded templatepdf.pdf to contain the reference and taps the show-PDF button. Each test
 * signs in as a stub user whose rows give the expected values.
 */
package com.dalmelin.doliapps.dalmelin;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.dalmelin.doliapps.dalmelin.commandes.commande_2_single;
import com.dalmelin.doliapps.dalmelin.interventions.intervention_2_single;
import com.dalmelin.doliapps.dalmelin.livraisons.livraison_2_single;
import com.dalmelin.doliapps.dalmelin.propals.propal_2_single;

import org.apache.pdfbox.Loader;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.text.PDFTextStripper;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class DetailsTest extends StubbedApp {

    /** The text of the PDF in the file, or "" while it is not a whole PDF. */
    static String pdfText(File file) {
        // Loading fails while the download is missing or still being written; that failure is
        // mapped to "" so the caller's wait keeps polling.
        try (PDDocument document = Loader.loadPDF(file)) {
            return new PDFTextStripper().getText(document);
        } catch (Exception notYet) {
            return "";
        }
    }

    /**
     * Opens the row of the list as a user does, checks the detail screen's fields (id, text,
     * id, text, ...), its PDF download and its show-PDF button.
     */
    private void check(int list, int row, Class<? extends Activity> detail, Object... fields) throws Exception {
        // Reading the list's message also waits for its loading panel to hide, so the adapter is
        // filled before the click.
        Activity screen = ListsTest.open(list);
        ListsTest.message(screen, list);
        ListView rows = screen.findViewById(ListsTest.LIST_VIEWS[list]);
        // Clicks the row with a view built by the adapter, passing the row number as both position
        // and id.
        rows.performItemClick(rows.getAdapter().getView(row, null, rows), row, row);
        Intent opened = nextStarted();
        assertEquals(detail.getName(), opened.getComponent().getClassName());

        // Removing the previous PDF stops a file left by an earlier check from satisfying the wait
        // below.
        storage("templatepdf.pdf").delete();
        Activity single = Robolectric.buildActivity(detail, opened).setup().get();
        // fields alternates a view id and its expected text: fields[i] is cast to the id and
        // fields[i+1] is the text, so an odd count throws at the last fields[i+1].
        for (int i = 0; i < fields.length; i += 2) {
            assertEquals(fields[i + 1], ((TextView) single.findViewById((Integer) fields[i])).getText().toString());
        }
        // The reference carried by the intent is what the PDF must contain, and it is the title
        // the viewer must receive.
        String ref = opened.getStringExtra("ref");
        waitFor(() -> pdfText(storage("templatepdf.pdf")).contains(ref));

        View show = single.findViewById(R.id.showpdfbutton);
        // Advances the main looper by 750 ms, so any work the screen posts with a delay up to that
        // length has run before the button's visibility is checked.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(750));
        assertEquals(View.VISIBLE, show.getVisibility());
        show.performClick();
        Intent pdf = nextStarted();
        assertEquals(display_pdf.class.getName(), pdf.getComponent().getClassName());
        assertEquals(ref, pdf.getStringExtra("title"));
    }

    @Test
    public void quoteDetails() throws Exception {
        signIn("amartin", "martin2026");
        check(0, 1, propal_2_single.class, R.id.refSingle, "PR2611-0002", R.id.dateSingle, "20/11/2026",
                R.id.etatSingle, "Brouillon", R.id.finvaliditeSingle, "20/12/2026", R.id.montantttcSingle, "540,00",
                R.id.montantttc2Single, "540,00", R.id.datelivraisonSingle, "08/01/2027", R.id.refclientSingle, "-",
                R.id.montanthtSingle, "450,00", R.id.montanttvaSingle, "90,00", R.id.moderegelementSingle, "-",
                R.id.conditionregelementSingle, "À réception");
    }

    @Test
    public void orderDetails() throws Exception {
        signIn("amartin", "martin2026");
        check(1, 1, commande_2_single.class, R.id.refSingle, "CO2611-0007", R.id.dateSingle, "25/11/2026",
                R.id.etatSingle, "En cours", R.id.dateprevuelivrSingle, "10/12/2026", R.id.montantttcSingle, "96,00",
                R.id.montantttc2Single, "96,00", R.id.delailivraisonSingle, "1 semaine", R.id.refclientSingle, "CLI-108",
                R.id.montanthtSingle, "80,00", R.id.montanttvaSingle, "16,00", R.id.moderegelementSingle, "-",
                R.id.conditionregelementSingle, "-");
    }

    @Test
    public void deliveryDetails() throws Exception {
        signIn("bdurand", "durand2026");
        check(2, 0, livraison_2_single.class, R.id.refSingle, "SH2611-0003", R.id.dateSingle, "21/11/2026",
                R.id.etatSingle, "Validée", R.id.ref_commandeSingle, "CO2611-0004", R.id.ref_expeditionSingle, "EXP-5521",
                R.id.etat2Single, "Validée", R.id.ref_customerSingle, "Livrée");
    }

    @Test
    public void interventionDetails() throws Exception {
        signIn("bdurand", "durand2026");
        check(3, 1, intervention_2_single.class, R.id.refSingle, "FI2612-0012", R.id.etatSingle, "Brouillon",
                R.id.descriptionSingle, "-", R.id.interdurationSingle, "1 h 30", R.id.etat2Single, "Brouillon");
    }

    @Test
    public void aPasswordWithReservedCharactersDownloadsEachPdf() throws Exception {
        signIn("cpetit", "petit&fils+2026");
        // With no fields, check tests only the navigation, the PDF download and the show button,
        // here for each screen with the password that has reserved characters.
        check(0, 0, propal_2_single.class);
        check(1, 0, commande_2_single.class);
        check(2, 0, livraison_2_single.class);
        check(3, 0, intervention_2_single.class);
    }
}
