/*
 * Wraps the shared GameConstants generator and draws one value at construction, advancing its
 * sequence.
 */
import java.util.Random;

final class RandomHolder {
    private Random random;

    RandomHolder() {
        this.random = GameConstants.random;
        this.random.nextInt(10);
    }
}
