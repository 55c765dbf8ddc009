/*
 * Holds one threshold entry as a plain bean that config parsers fill through setters. Value
 * equality over all three ints lets whole parsed configs be compared, as the parser tests do when
 * they check that each JSON library yields the same config.
 */
package com.welnotix.metrics.cost.config;

import java.util.Objects;

/**
 * One check entry of an operation: a call covering at most ceiling pages is reported at level
 * when its cost is over cost.
 */
public class CheckObj {

	private int ceiling;
	private int cost;
	private int level;

	public int getCeiling() {
		return ceiling;
	}

	public void setCeiling(int ceiling) {
		this.ceiling = ceiling;
	}

	public int getCost() {
		return cost;
	}

	public void setCost(int cost) {
		this.cost = cost;
	}

	public int getLevel() {
		return level;
	}

	public void setLevel(int level) {
		this.level = level;
	}

	/**
	 * Produces JSON-like text for logs.
	 */
	@Override
	public String toString() {
		return "{\"ceiling\":" + this.ceiling + ",\"cost\":" + this.cost + ",\"level\":" + this.level + '}';
	}

	@Override
	public boolean equals(Object o) {
		if (this == o) {
			return true;
		}

		if (o == null || getClass() != o.getClass()) {
			return false;
		}

		CheckObj check = (CheckObj) o;
		// Equality and hashCode use the same three fields, so equal entries also hash alike and
		// compare equal inside lists.
		return this.ceiling == check.ceiling &&
				this.cost == check.cost &&
				this.level == check.level;
	}

	@Override
	public int hashCode() {
		return Objects.hash(this.ceiling, this.cost, this.level);
	}
	
}
