package de.milaro.utilities.pds;

import de.milaro.core.base.event.AbstractTypedEvent;
import de.milaro.core.base.event.Observable;
import de.milaro.core.base.type.Pair;

import java.util.List;

/**
 * 
 * conditional probability density
 * 
 * 
 * 
 * 
 * @param <C>
 *            condition
 * @param <V>
 *            value
 */
public interface CPD<C, V> extends PD<V>, Observable<CPD.Event<C>> {

	/**
	 * Returns the current condition.
	 * 
	 * @return the current condition
	 */
	public C getCondition();

	/**
	 * Samples the probability density function.
	 *
	 * @return some value distributed accordingly to this density function
	 */
	public V sample(C condition);

	/**
	 * Samples the probability density function.
	 * 
	 * @param num
	 *            number of samples to draw
	 * @return a list of values distributed according to this density function
	 */
	public List<V> sample(C condition, int num);

	/**
	 * Returns the probability density value for the specified value
	 * 
	 * @param value
	 *            a value to get probability density for
	 * @return the probability density for the specified value
	 */
	public double getP(C condition, V value);

	/**
	 * Returns all 'interesting' peaks of the probability density function.
	 * 
	 * List is sorted in descending order after likelihood.
	 */
	public List<Pair<V, Double>> getModes(C condition);

	/**
	 * Event sent to observers of a CPD. It carries the condition in effect when the distribution
	 * changed. CPDRepresentationComponent stores this condition and repaints with it.
	 */
	public static class Event<C> extends AbstractTypedEvent<Event.Type> {

		public enum Type {
			DISTRIBUTION_CHANGED;
		}

		/**
		 * May be null. The representation component paints nothing while its condition is null.
		 */
		private C condition;

		public Event(Type type, C condition) {
			super(type);
			this.condition = condition;
		}

		public C getCondition() {
			return condition;
		}

	}

}
