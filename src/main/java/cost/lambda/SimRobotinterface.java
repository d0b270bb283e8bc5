/*
 * Accepts records one at a time through a single AddRecord method.
 */
package cost.lambda;

import cost.util.Record;

public interface SimRobotinterface {
	public void AddRecord(Record row);
}
