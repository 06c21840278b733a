/*
 * Holds a contact for display, keeping each of its numbers as an entry that pairs the number with
 * its bare digits for matching dialled input. toDigits turns names and numbers into digit strings,
 * counting keypad letters when asked. compareTo sorts contacts by name, ignoring case.
 */
package contacts;

import android.telephony.PhoneNumberUtils;

import java.util.ArrayList;

/**
 * A contact as the screens list it: a phone or VoIP contact with its numbers, ordered by name.
 */
public class ContactInfo implements Comparable<ContactInfo> {

    public enum ContactSource {
        Phone, Voip
    }

    /** A number with its digits, which dialled digits are matched against, and its label. */
    public static class NumberEntry {
        public final String number;
        public final String digits;
        public final String label;

        NumberEntry(String number, String label) {
            this.number = number;
            // Keeps digits only, so "+1 (555) 010" gives "1555010".
            this.digits = extractDigits(number);
            this.label = label;
        }
    }

    private String id;
    private String name;
    /**
     * Empty rather than null until setNameDigits runs.
     */
    private String nameDigits = "";
    private String mainNumber;
    private boolean domestic;
    private boolean favorite;
    private ContactSource source;
    private final ArrayList<NumberEntry> numbers = new ArrayList<NumberEntry>();

    /** The digits of the text; with keypadLetters, letters count as the keypad digits they are on. */
    public static String toDigits(String text, boolean keypadLetters) {
        if (text == null) {
            return "";
        }
        if (keypadLetters) {
            // Letters become the keypad digits they sit on, so "Call" gives "2255"; other
            // characters remain and are removed next.
            text = PhoneNumberUtils.convertKeypadLettersToDigits(text);
        }
        // Strips everything but 0 to 9, including plus signs and spaces.
        return text.replaceAll("[^0-9]", "");
    }

    public static String extractDigits(String text) {
        return toDigits(text, false);
    }

    public NumberEntry addNumber(String number, String label) {
        NumberEntry entry = new NumberEntry(number, label);
        numbers.add(entry);
        return entry;
    }

    public ArrayList<String> getNumbers() {
        // Returns a new list of the raw numbers, so changing it does not touch the contact's
        // entries.
        ArrayList<String> list = new ArrayList<String>();
        for (NumberEntry entry : numbers) {
            list.add(entry.number);
        }
        return list;
    }

    public String getName() {
        return name;
    }

    public String getNameDigits() {
        return nameDigits;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setNameDigits(String nameDigits) {
        this.nameDigits = nameDigits;
    }

    public void setMainNumber(String mainNumber) {
        this.mainNumber = mainNumber;
    }

    public void setId(String id) {
        this.id = id;
    }

    public void setDomestic(boolean domestic) {
        this.domestic = domestic;
    }

    public void setFavorite(boolean favorite) {
        this.favorite = favorite;
    }

    public void setSource(ContactSource source) {
        this.source = source;
    }

    @Override
    public int compareTo(ContactInfo other) {
        // Both names must be set; a null name throws NullPointerException.
        return name.compareToIgnoreCase(other.name);
    }
}
