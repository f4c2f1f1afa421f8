package app.data;

import java.security.SecureRandom;
import java.util.Random;

public final class RandomCodeGenerator
{
    private final Random random = new SecureRandom();
    /**
     * generate() overwrites this shared buffer, so concurrent calls on one instance can mix
     * characters.
     */
    private final char[] chars;

    /**
     * Create a new random code generator.
     *
     * @param length The length of the generated code.
     * @throws IllegalArgumentException If the length is < 1.
     */
    public RandomCodeGenerator(final int length)
    {
        if(length < 1)
        {
            throw new IllegalArgumentException(
                    "length < 1: " + length);
        }
        this.chars = new char[length];
    }

    /**
     * Generate a new random code.
     *
     * @return A randomly generated code.
     */
    public String generate()
    {
        for(int i = 0; i < chars.length; i++)
        {
            // Each char is drawn uniformly from 58 symbols: 26 lowercase, 22 uppercase and 10
            // digits. A length of 8 gives 58^8 possible codes.
            chars[i] = "abcdefghijklmnopqrstuvwxyzABCDEFGJKLMNPRSTUVWXYZ0123456789"
                    .charAt(random.nextInt("abcdefghijklmnopqrstuvwxyzABCDEFGJKLMNPRSTUVWXYZ0123456789".length()));
        }

        return new String(chars);
    }
}
