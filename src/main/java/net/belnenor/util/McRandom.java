/*
 * Adapts a RandomSource to Java's RandomGenerator, so code written against the standard interface
 * draws from the game's random. Methods not overridden here, such as bounded ranges, come from
 * RandomGenerator's defaults, which call back into these overrides, so they also advance the
 * source.
 */
package net.belnenor.util;

import java.util.random.RandomGenerator;

import net.minecraft.util.RandomSource;

/** A RandomGenerator over the game's RandomSource, so every draw advances the game's own random. */
public final class McRandom implements RandomGenerator {

  private final RandomSource source;

  public McRandom(RandomSource source) {
    this.source = source;
  }

  @Override
  public long nextLong() {
    return source.nextLong();
  }

  @Override
  public int nextInt() {
    return source.nextInt();
  }

  @Override
  public int nextInt(int bound) {
    return source.nextInt(bound);
  }

  @Override
  public double nextDouble() {
    return source.nextDouble();
  }

  @Override
  public float nextFloat() {
    return source.nextFloat();
  }

  @Override
  public boolean nextBoolean() {
    return source.nextBoolean();
  }

  @Override
  public double nextGaussian() {
    return source.nextGaussian();
  }
}
