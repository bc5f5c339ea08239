/*
 * Checks the display names JlmUtilities gives module names and versions, and the column widths
 * LocalizedText reports for text.
 */
package ilog.license;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

/**
 * Display names of products and versions, and display widths.
 */
public class DisplayTextTest {
    @Test
    public void prettyProductNames() {
        assertEquals("ILOG Fab PowerOps", JlmUtilities.prettyProductName("FabPowerOps"));
        assertEquals("IBM ILOG JViews TGO", JlmUtilities.prettyProductName("JTGO"));
        assertEquals("IBM ILOG JViews Maps for Defense", JlmUtilities.prettyProductName("JViews-Maps-Defense"));
        assertEquals("IBM ILOG JViews Graph Layout for Eclipse", JlmUtilities.prettyProductName("JViews-GL-Eclipse"));
        assertEquals("IBM ILOG JViews Diagrammer Source Code", JlmUtilities.prettyProductName("JViews-Diagrammer-Source"));
    }

    @Test
    public void prettyVersionNameHasOneDecimal() {
        assertEquals("8.0", JlmUtilities.prettyVersionName(8));
        // The version name keeps one decimal, so 7.51 shows as 7.5.
        assertEquals("7.5", JlmUtilities.prettyVersionName(7.51));
    }

    @Test
    public void displayWidthOfCombiningAndWideCharacters() {
        // A letter followed by a combining accent fills one column; a CJK ideograph fills two.
        assertEquals(1, LocalizedText.displayWidth("e\u0301"));
        assertEquals(2, LocalizedText.displayWidth("\u4e2d"));
    }
}
