/*
 * Rolls random race statistics into the shared static stats array and turns them into betting
 * payouts. init stores shuffled base values plus 0..99 in slots 0..3, 4..7 and 8..11, with their
 * sums in 12, 13 and 14. Slots 15..18 hold each speed value's relative gap to a share of the speed
 * total, and the payouts round to one decimal and are never below 1.
 */
import java.util.Random;

class RaceStats {

    static float[] stats;
    Random random = GraphicsUtil.random;
    /**
     * nextInt(10) is 0..9, so targetPercent is 80..89.
     */
    int targetPercent = 100 - (11 + random.nextInt(10));

    void init() {
        stats = new float[20];

        int[] speedValues = {3000, 1200, 900, 300};
        int[] accelerationValues = {2000, 600, 300, 100};
        int[] decelerationValues = {2500, 800, 600, 200};

        shuffle(speedValues);
        shuffle(accelerationValues);
        shuffle(decelerationValues);

        fillSection(0, speedValues, 12);
        fillSection(4, accelerationValues, 13);
        fillSection(8, decelerationValues, 14);

        // For speeds summing to 5485 and targetPercent 85, targetValue is 4662.25, and a speed of
        // 3050 gets (4662.25 - 3050) / 3050, about 0.53; a result of zero is replaced by 1.
        float targetValue = stats[12] * targetPercent / 100;
        stats[15] = (targetValue - stats[0]) / stats[0];
        if (stats[15] == 0) {
            stats[15] = 1;
        }

        stats[16] = (targetValue - stats[1]) / stats[1];
        if (stats[16] == 0) {
            stats[16] = 1;
        }

        stats[17] = (targetValue - stats[2]) / stats[2];
        if (stats[17] == 0) {
            stats[17] = 1;
        }

        stats[18] = (targetValue - stats[3]) / stats[3];
        if (stats[18] == 0) {
            stats[18] = 1;
        }
    }

    private void fillSection(int startIndex, int[] values, int totalIndex) {
        stats[startIndex] = values[0] + random.nextInt(100);
        stats[startIndex + 1] = values[1] + random.nextInt(100);
        stats[startIndex + 2] = values[2] + random.nextInt(100);
        stats[startIndex + 3] = values[3] + random.nextInt(100);
        stats[totalIndex] = stats[startIndex] + stats[startIndex + 1] + stats[startIndex + 2] + stats[startIndex + 3];
    }

    private void shuffle(int[] array) {
        for (int i = 0; i < 4; i++) {
            int idx1 = Math.abs(random.nextInt() % 4);
            int idx2 = Math.abs(random.nextInt() % 4);
            int temp = array[idx1];
            array[idx1] = array[idx2];
            array[idx2] = temp;
        }
    }

    public float getWinPayout(int index, int power) {
        float value = 0.0F;
        // power / 2 is integer division, so power 5 counts as 2 and power 0 or 1 gives the minimum
        // payout of 1; index 1..4 reads the ratios in 15..18.
        value = roundValue(stats[14 + index] * (power / 2));

        if (value < 1) {
            value = 1;
        }

        return value;
    }

    public float getPlacePayout(int index, int power) {
        float value = 0.0F;
        // With index 1..4, place divides half the acceleration total by one acceleration value,
        // and show divides a third of the deceleration total by one deceleration value.
        value = roundValue(stats[13] / 2 / stats[3 + index] * (power / 2));

        if (value < 1) {
            value = 1;
        }

        return value;
    }

    public float getShowPayout(int index, int power) {
        float value = 0.0F;
        value = roundValue(stats[14] / 3 / stats[7 + index] * (power / 2));

        if (value < 1) {
            value = 1;
        }

        return value;
    }

    // Rounds the hundredths digit into the tenths
    private float roundValue(float value) {
        // The cast drops digits past the hundredths: 3.25 becomes 325, its remainder 5 rounds up
        // to 330 and gives 3.3, while 3.12 gives 3.1.
        float scaled = (int) (value * 100);
        int remainder = (int) (scaled % 10);
        if (remainder >= 5) {
            scaled += 10 - remainder;
        } else if (remainder < 5) {
            scaled -= remainder;
        }
        return scaled / 100;
    }
}
