/*
 * Declares the calculation contract that indicator calculators implement: methods that compute or
 * evaluate a double from a MetricSource, Orders, ObjectArrayLists and a double array, gather
 * values into several lists through collect and collectRange, apply or update state for an Order,
 * and report readiness, validity and an enabled switch.
 */
package com.quarania.and;

public interface IndicatorCalculator
{
   double computeValue(MetricSource state, ObjectArrayList distances, Order index, ObjectArrayList v1, Order index1, double[] fd, boolean absolute);

   double evaluate(MetricSource state, Order index, boolean panel, Order index1, double[] fd, ObjectArrayList baseValue);

   void setState(Order index, int side);

   void attachOrders(Order index, ObjectArrayList baseValue, int type);

   void collect(MetricSource state, ObjectArrayList distances, ObjectArrayList distances1, ObjectArrayList distances2, double[] fd);

   void collectRange(MetricSource state, ObjectArrayList distances, ObjectArrayList distances1, ObjectArrayList distances2, double[] fd, int side, boolean basic);

   void update(MetricSource state, Order index);

   void apply(MetricSource state, Order index, ObjectArrayList baseValue, int needs, double defValue);

   void compute(MetricSource state, Order index, ObjectArrayList distances, double[] fd);

   void setEnabled(boolean value);

   boolean isReady();

   boolean isValid(double[] values);

   void computeAlt(MetricSource state, Order index, ObjectArrayList distances, double[] fd);
}
