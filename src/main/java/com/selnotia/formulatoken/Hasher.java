/*
 * Order-dependent running hash: add mixes each value into the state and counts it, and getHash
 * folds in that count and scrambles the bits once more without changing the state, so more values
 * can still be added afterwards.
 */
package com.selnotia.formulatoken;

/**
 * Hash of a formula built token by token, so that formulas with equal tokens can be shared.
 */
public final class Hasher {

  private int hash;

  private int count;

  public Hasher(){
    hash=0x2d1b8f3;
  }

  /**
   * Mixes one value into the hash; the order of the values matters.
   */
  public void add(int value){
    int h=hash^value*0x9e3779b1;
    h=Integer.rotateLeft(h,13)*5+0xe6546b64;
    hash=h;
    count++;
  }

  public int getHash(){
    int h=hash^count;
    h^=h>>>16;
    h*=0x85ebca6b;
    h^=h>>>13;
    return h;
  }
}
