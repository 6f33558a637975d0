// SMS billing stand-in written for this project: no message is sent and every purchase answers
// unpaid; only a test may switch the answer.
package unnamed;

import javax.microedition.midlet.MIDlet;

public final class Progress {

    private static boolean paid;

    public static Progress forMidlet(MIDlet m) {
        return new Progress();
    }

    /** Answers whether item itemId was paid for (price in SMS units). */
    public boolean purchase(boolean confirm, int itemId, int price) {
        return paid;
    }

    /** For tests only: the answer later purchases give. */
    public static void setAnswerForTest(boolean answer) {
        paid = answer;
    }
}
