/*
 * Blocks the referenced app until an absolute end timestamp. fire matches the package only while
 * the current time is before timestampEnd. The detail attributes show either an outdated notice or
 * the remaining time. Equality and hashing extend the base rule's with timestampEnd.
 */
package de.dfki.appdetox.rules;

import android.util.Pair;

import de.dfki.appdetox.R;
import de.dfki.appdetox.utils.AppDetoxApplication;
import de.dfki.appdetox.utils.UIUtils;
import de.dfki.appdetox.utils.Utils;

import java.util.ArrayList;
import java.util.List;

/**
 * A rule that blocks the referenced app from now until {@link #timestampEnd}.
 */
public class ForbidMillisFromNow extends DetoxRule {

	/**
	 * Compared directly with Utils.getCurrentTime(), so both must use the same clock and units.
	 */
	public long timestampEnd = 0;

	public ForbidMillisFromNow(long timestampEnd) {
		this.timestampEnd = timestampEnd;
	}

	@Override
	public boolean fire(String packageName) {
		// The less-than is strict, so at exactly timestampEnd the rule no longer fires.
		return packageName.equals(this.packageName) && Utils.getCurrentTime() < timestampEnd;
	}

	@Override
    public int getTypeIdResource() {
        return getRuleTypeIdResource();
    }

    public static int getRuleTypeIdResource() {
        return AppDetoxApplication.getStaticResources().getInteger(R.integer.rule_type_id_forbidmillisfromnow);
    }

	@Override
	public List<Pair<String, String>> getSpecificAttributes() {
		List<Pair<String, String>> specifcAttributes = new ArrayList<>();

		String attributeName = AppDetoxApplication.getStaticStringResource(R.string.wizard_page_review_title_forbidmillisfromnow);
		String attributeValue;
		// Using <= here mirrors the strict < in fire, so a rule shown as outdated never fires; for
		// example, end 1000 at time 1000 counts as outdated.
		if (timestampEnd <= Utils.getCurrentTime()) {
			attributeValue = AppDetoxApplication.getStaticStringResource(R.string.rule_detail_rule_outdated);
			specifcAttributes.add(new Pair<>(attributeName, attributeValue));

		} else {
			// The difference is positive on this branch; for example, end 5000 at time 2000 passes
			// 3000 to the formatter.
			attributeValue = UIUtils.getDaysHoursMinutesString(timestampEnd - Utils.getCurrentTime());
			specifcAttributes.add(new Pair<>(attributeName, attributeValue));
		}

		return specifcAttributes;
	}

	@Override
	public int hashCode() {
		int result = super.hashCode();
		// Folds the 64-bit value into an int by XORing its high and low halves.
		result = 31 * result + (int) (timestampEnd ^ (timestampEnd >>> 32));
		return result;
	}

	@Override
	public boolean equals (Object obj) {
		if (this == obj) return true;
		if (!super.equals(obj)) return false;
		// The check requires the exact same class, so an instance of a subclass is never equal to
		// this one.
		if (getClass() != obj.getClass()) return false;
		ForbidMillisFromNow other = (ForbidMillisFromNow) obj;

		return this.timestampEnd == other.timestampEnd;
	}

	public long getRemainingTimeInMs() {
		// The result goes negative once the end has passed, because no clamping is applied.
		return timestampEnd - Utils.getCurrentTime();
	}
}
