/**
 * Stand-in for the carrier's SMS billing service, which is not rebuilt here.
 * Every purchase is refused (unpaid, non-zero) in every run; only a test's own call
 * to {@link #answerForTest(byte)} may make it answer 0 (paid).
 */
public class PurchaseManager {
    private static byte answer = 1;

    static void answerForTest(byte result) {
        answer = result;
    }

    public byte purchase(byte item) {
        return answer;
    }
}
