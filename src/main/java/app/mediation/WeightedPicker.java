package app.mediation;

import app.ads.proto.AdList;
import ads.banner.collections.FloatList;
import app.ads.model.MediatedAd;

import java.util.ArrayList;
import java.util.List;

/**
 * Random pick algorithm with bias by weight
 */
public class WeightedPicker {

	/**
	 * Each call removes and returns one adapter, so repeated calls yield every candidate once in
	 * weighted order; null when empty.
	 */
	public final MediatedAd pick() {
		if (candidates.isEmpty())
			return null;

		// pick a random point on the line made of all weights
		float total = 0;
		for (Candidate c: (List<Candidate>) candidates) {
			total += c.weight;
		}

		// Example: weights 1 and 3 give total 4; a point in [0,1) picks the first, [1,4) the
		// second.
		float linePoint = (float) (Math.random() * total);

		// return the candidate whose section of the line holds the point
		for (Candidate candidate : (List<Candidate>) candidates) {
			linePoint -= candidate.weight;
			if (linePoint < 0) {
				// a picked candidate is taken out of the list
				candidates.remove(candidate);
				return candidate.adapter;
			}
		}
		// Reached when float rounding leaves the point at or above zero after all weights.
		return ((Candidate) candidates.remove(candidates.size() - 1)).adapter;
	}

	/**
	 * Replaces the candidates with the config's adapters, each paired with the weight at the same
	 * index.
	 */
	public final void load(AdList adConfig) {
		candidates.clear();
		if (adConfig != null) {
			for (int i = 0; i < adConfig.getAdapterCount(); ++i) {
				MediatedAd adapter = adConfig.adapters.get(i);
				FloatList weights = adConfig.weights;
				weights.checkIndex(i);
				candidates.add(new Candidate(adapter, weights.values[i]));
			}
		}
	}

	public final List candidates = new ArrayList<>();

	public static final class Candidate {
		public final MediatedAd adapter;
		public final float weight;

		public Candidate(MediatedAd adapter, float weight) {
			this.adapter = adapter;
			this.weight = weight;
		}
	}
}
