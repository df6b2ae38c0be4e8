/*
 * Robolectric tests for display_pdf. With a one-page templatepdf.pdf in storage, it shows the PDF
 * view and takes its title from the intent's title extra. Without the file, it hides the main
 * layout and shows the missing-file message.
 */
package com.dalmelin.doliapps.dalmelin;

import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.view.View;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class DisplayPdfTest {

    private static display_pdf open() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), display_pdf.class).putExtra("title", "PR2611-0001");
        return Robolectric.buildActivity(display_pdf.class, intent).setup().get();
    }

    @Test
    public void showsTheDownloadedPdf() throws Exception {
        // The storage folder may not exist yet, and save needs it.
        StubbedApp.storage("").mkdirs();
        // A single blank page is enough for a valid PDF.
        try (PDDocument document = new PDDocument()) {
            document.addPage(new PDPage());
            document.save(StubbedApp.storage("templatepdf.pdf"));
        }
        display_pdf screen = open();

        assertEquals("PR2611-0001", screen.getSupportActionBar().getTitle());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.pdfView).getVisibility());
        assertEquals(View.GONE, screen.findViewById(R.id.notexistfilemsg).getVisibility());
    }

    @Test
    public void saysSoWhenThereIsNoPdf() {
        // Deleting the file first keeps this test independent of files left by other tests.
        StubbedApp.storage("templatepdf.pdf").delete();
        display_pdf screen = open();

        assertEquals(View.GONE, screen.findViewById(R.id.mainlayout_displaypdf).getVisibility());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.notexistfilemsg).getVisibility());
    }
}
