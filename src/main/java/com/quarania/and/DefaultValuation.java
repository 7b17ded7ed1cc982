/*
 * Values a portfolio's held positions and pending orders into a shared stats array and derives one
 * valuation figure from it. update links each Order record to its portfolio, instrument, legs and
 * FX rate, and fills derived numeric slots that every later step reads. apply, computeAlt and
 * compute replay amendment, cancel and fill rows onto their parent orders. computeSettlement
 * prices the fees. collectRange walks the order, pending and trade lists, writes per-order slots
 * and totals into stats, and finishes by calling computeValue, so computeValue and
 * computeBaseValue expect those slots to be filled on the same array. Settings come from static
 * TradePricer fields, and a single Calendar instance serves every date step.
 */
package com.quarania.and;

import java.util.Calendar;

public class DefaultValuation implements IndicatorCalculator {
    /**
     * Sets the scenario scan in computeMinimum. Steps 0 through 30 are searched and step 31 is a
     * final pass that re-evaluates the best step found, so the step loop runs 32 times per group.
     */
    static int lookbackDays = 30;
    /**
     * Used as the divisor and span in calcInterest and computeMinimum. With 15, a priorPeriods of
     * 15 makes the decay term in calcInterest zero, and a priorPeriods of 0 makes it minus the
     * full rate times baseUnit.
     */
    static int stepCount = 15;
    static int countLimit = 6;
    /**
     * Set by setEnabled. When true, collectRange prices every order at its close price instead of
     * the last price.
     */
    private boolean alternate;
    /**
     * Scratch calendar shared by collect, collectRange and computeMinimum. Each of them sets it
     * through Config.setCalendar or setTimeInMillis right before reading it.
     */
    private Calendar calendar;
    /**
     * Null after construction and cleared at the start of each computeMinimum run. calcInterest
     * fills it with the order's text slots 3 and 4 joined by a colon the first time it meets a
     * non-positive rate.
     */
    protected String cacheKey;

    /**
     * Returns false for exactly the codes 70, 80, 67, 86 and 84 and true for every other code, so
     * for any int it equals !isTradeCode(code). The early check on non-positive codes gives the
     * same answer the last line would.
     */
    public static boolean isExcludedCode(int code) {
        if (code <= 0)
            return true;
        if (code == 70 || code == 80 || code == 67 || code == 86 || code == 84)
            return false;

        return true;
    }

    /**
     * These five codes are the tradable codes throughout this class; for example, in update they
     * trigger symbol parsing and the leg references.
     */
    static boolean isTradeCode(int code) {
        return code == 70 || code == 67 || code == 80 || code == 86 || code == 84;
    }

    public DefaultValuation() {
        this.calendar = Config.newCalendar();
        this.cacheKey = null;
    }

    /**
     * The source must be a Portfolio, or the cast throws ClassCastException. collectRange stores
     * the result in stats slot 51.
     */
    public double getValue(MetricSource source) {
        return ((Portfolio) source).getBaseRate();
    }

    /**
     * Margin-mode valuation, used when stats[0] is 2. It adds cash, short cost minus long cost,
     * the requirement in stats[27] and the adjustment slots 41, 30 and 9 that collectRange wrote,
     * with optional caps on stats[3] and on the requirement. computeValue returns its result
     * directly.
     */
    public double computeBaseValue(MetricSource source, ObjectArrayList ordersA,
            Order pairSelf, ObjectArrayList ordersB, Order pairOther, double[] stats) {

        // Slot 40 holds the day gain that collectRange accumulated.
        double baseVal = stats[40];

        // With clampNegativeGains, a positive day gain is dropped while cash in stats[2] is
        // negative. With zeroPositiveAccrual, any positive day gain is dropped whatever the cash.
        if (TradePricer.clampNegativeGains && baseVal > 0.0 && stats[2] < 0.0) {
            baseVal = 0.0;
        }

        if (TradePricer.zeroPositiveAccrual && baseVal > 0.0) {
            baseVal = 0.0;
        }

        // computeMinimum is called for its side effects on pairSelf and on the group members
        // (slots 49, 18, 19 and 57). Its return value is not used here.
        if (pairSelf != null) {
            this.computeMinimum(source, ordersA, pairSelf, ordersB, pairOther, stats);

            int type = (int) pairSelf.getValue(43);
            // For codes 67 and 80 on a side other than 2, stats[3] is left out, only a negative
            // requirement counts, and no capRatio applies. Example: stats[27] = 50 adds nothing,
            // while stats[27] = -50 subtracts 50.
            if ((type == 67 || type == 80) && pairSelf.getInt(2) != 2) {
                double trimmed = Math.min(0.0, stats[27]);
                return stats[2] + stats[28] - stats[29] + trimmed + stats[41] + stats[30] + stats[9]
                        + baseVal;
            }
        }

        double trimmed;
        // A capRatio of 0 turns the cap off. Otherwise stats[3] is limited to capRatio times (base
        // plus day gain). Example: stats[2]=100, stats[28]=20, stats[29]=30, baseVal=10 and
        // capRatio=0.5 give a cap of 0.5*(90+10) = 50, so stats[3] = 80 becomes 50.
        if (TradePricer.capRatio == 0.0) {
            trimmed = stats[3];
        } else {
            double base = stats[2] + stats[28] - stats[29];
            trimmed = Math.min(stats[3], Math.max(0.0, TradePricer.capRatio * (base + baseVal)));
        }

        // A negative stats[3], or a negative capped value, never lowers the result.
        trimmed = Math.max(0.0, trimmed);

        // Only a positive requirement is capped and floored. A negative stats[27] passes through
        // unchanged and lowers the result.
        double mtm = stats[27];
        if (mtm > 0.0) {
            if (TradePricer.capRatio != 0.0) {
                double base = stats[2] + stats[28] - stats[29];
                mtm = Math.min(mtm, Math.max(0.0, TradePricer.capRatio * (base + baseVal)));
            }
            mtm = Math.max(0.0, mtm);
        }

        // The result sums cash plus short cost minus long cost, the trimmed credit, the
        // requirement, slots 41, 30 and 9, and the day gain.
        double result = stats[2] + stats[28] - stats[29];
        result = mtm + (trimmed + result);
        result = result + stats[41] + stats[30] + stats[9] + baseVal;

        return result;
    }

    /**
     * Produces the valuation figure for the stats array, branching on planMode = stats[0]. Mode 2
     * delegates to computeBaseValue. Mode 0 without discount takes a weighted figure. Every other
     * case sizes a reserve and reduces it by concentration limits across held positions. A
     * currentOrder that passes Config.isSymbol is treated as a candidate: it is refreshed, and
     * computeSettlement writes a fee to its slot 69 and a quantity to its slot 73. collectRange
     * calls this with no orders and no candidate to fill stats[31].
     */
    @Override
    public double computeValue(MetricSource source, ObjectArrayList ordersA, Order currentOrder,
            ObjectArrayList ordersB, Order tradeOrder, double[] stats,
            boolean ownerActive) {

        boolean opposite = false;
        Order finalPlan;
        // A candidate whose symbol text fails Config.isSymbol is ignored, so every
        // candidate-specific step below is skipped.
        if (currentOrder != null && Config.isSymbol(currentOrder.getText(4))) {
            finalPlan = currentOrder;
        } else {
            finalPlan = null;
        }

        // reset runs first. update then re-derives links and slots such as the code in 43 and the
        // unit in 46, which later steps read. setState then applies TradePricer.decodeTradeCode
        // with flag 4.
        if (finalPlan != null) {
            finalPlan.reset();
            this.update(source, finalPlan);
            this.setState(finalPlan, 4);
        }

        int planMode = (int) stats[0];
        double output;

        // Margin mode clears the candidate's suggested quantity in slot 73, because
        // computeBaseValue does not size one.
        if (planMode == 2) {
            if (finalPlan != null) {
                finalPlan.setNumber(73, 0.0);
            }
            output = this.computeBaseValue(source, ordersA, finalPlan, ordersB, tradeOrder, stats);
        } else {
            // schedMode selects the reserve formula that spreads exposure over the probability. It
            // is true for planMode 1, and for planMode 0 only when useDiscount is set.
            boolean schedMode = planMode == 1 || planMode == 0 && TradePricer.useDiscount;
            double vestRate = stats[34];
            double exposure = stats[5];
            double mtm = stats[28];
            double physical = stats[29];
            double initialMargin = -stats[30];
            double costAdjust = stats[41];
            double buffer = stats[32];
            // premium joins cash and the slot-3 credit. netInVal then adds short cost, subtracts
            // long cost and adds slot 9. netInVal minus initialMargin is the floor that most
            // branches return at least.
            double premium = stats[2] + stats[3];
            double probability = 1.0;
            if (finalPlan != null) {
                // Without a candidate the probability defaults to 1.0, which makes the reserve
                // denominator equal to exposure.
                probability = source.valueAt(finalPlan, 6);
            }

            double netInVal = premium + mtm - physical + stats[9];
            // stats[36] counts the positions with positive margin from collectRange. One is added
            // for the candidate, and the held-position check below may take it back.
            int slotCount = (int) stats[36] + 1;
            int modeType = (int) stats[4];

            // Mode 50 returns stats[7] as is, with no floor and no candidate processing.
            if (modeType == 50) {
                output = stats[7];
            } else if (planMode == 0 && !schedMode) {
                // In this branch a zero exposure counts as 1.0, and that value is passed to
                // computeSettlement as its contribution factor.
                if (exposure == 0.0) {
                    exposure = 1.0;
                }
                double base = netInVal - initialMargin;
                double weighting = stats[14];
                // aboveLimit compares premium plus stats[15], plus the short cost unless
                // useNetting is set, against the configured limit at slotFifth.
                boolean aboveLimit = (TradePricer.useNetting ? 0.0 : mtm) + premium + stats[15]
                        >= TradePricer.limits[TradePricer.slotFifth];

                // Example: netInVal 1000, initialMargin 200, weighting 0.5, stats[26] 2000,
                // aboveLimit true and stats[7] 1000 give min(800 + 3000*0.5, 1000 + 800) = 1800.
                double schedStart = Math.min(weighting != 0.0 && (weighting < 0.0 || aboveLimit)
                        ? schedMode
                                ? ((vestRate + buffer - costAdjust) * (1.0 - exposure) + netInVal - initialMargin)
                                        / (probability * exposure + (1.0 - probability))
                                : netInVal - initialMargin + (stats[26] + netInVal) * Math.abs(weighting)
                        : base, stats[7] + netInVal - initialMargin);

                // Slot 33 records how far the start exceeds netInVal (800 in the example above).
                // It is zero when weighting is zero.
                stats[33] = weighting != 0.0 ? Math.max(0.0, schedStart - netInVal) : 0.0;

                // The output never drops below the floor netInVal - initialMargin.
                output = Math.max(schedStart, netInVal - initialMargin);

                // The scan covers every held order with the candidate's segment (slot 3) and
                // symbol, and it never breaks. The last match visited, which is the lowest index,
                // therefore decides opposite. Each opposing match overwrites slot 73 with its open
                // quantity, slot 5 minus slot 42.
                if (finalPlan != null) {
                    int seg = (int) finalPlan.getValue(3);
                    String sym = finalPlan.getText(4);
                    boolean isShort = finalPlan.getInt(2) == 1;
                    // opposite is true when exactly one holds: the candidate's side is 1, or the
                    // held order's side has bit 0 set.
                    for (int idx = ordersA.size() - 1; idx >= 0; idx--) {
                        Order order = (Order) ordersA.get(idx);
                        if (seg == order.getValue(3) && sym != null && sym.equals(order.getText(4))) {
                            opposite = isShort ^ ((order.getInt(2) & 1) != 0);
                            if (opposite) {
                                finalPlan.setNumber(73, order.getValue(5) - order.getValue(42));
                            }
                        }
                    }
                    // A segment 4 candidate gets no suggested quantity and skips the settlement
                    // call.
                    if (seg == 4) {
                        finalPlan.setNumber(73, 0.0);
                        return output;
                    }
                    // A non-zero modVol makes computeSettlement write the fee to slot 69 and the
                    // affordable quantity to slot 73. A zero output is passed as 1.0E-5 so that
                    // branch still runs.
                    if (!opposite) {
                        this.computeSettlement(source, finalPlan, true, false, stats, null, null,
                                TradePricer.alternateMode, output == 0.0 ? 1.0E-5 : output, exposure);
                    }
                    return output;
                }
            } else {
                // The reserve path never uses the weighted excess, so slot 33 is cleared.
                stats[33] = 0.0;

                // A zero or negative probability returns the floor directly, before any of the
                // later divisions by probability.
                if (probability <= 0.0) {
                    output = netInVal - initialMargin;
                } else {
                    // isValid requires planMode 1 and a mode outside the three exempt modes. A
                    // licensed account raises the minimum slot count to 3 and skips the limit
                    // checks near the end.
                    boolean isLicensed = this.isValid(stats);
                    double holdPeriod = 0.0;
                    // isPaired turns on grouping: positions whose formatted slot 19 equals
                    // TradePricer.licenseStatus are tested against the limits as one pooled
                    // position.
                    boolean isPaired = TradePricer.licenseStatus != null;
                    double licVal = stats[26];
                    boolean simConfigured = TradePricer.modeTwo;
                    boolean shortFlag;
                    int seg;
                    int matchIndex;
                    double tradeCost;
                    double initialCost;
                    double initialHold;
                    double schedStart;
                    boolean sameNorm;

                    // With a candidate, the matching held position (same slot 3 and symbol) is the
                    // highest-index match, because this scan breaks at the first match from the
                    // end. Its hold (slot 72 plus slot 40), cost (slot 30 plus slot 71) and share
                    // (slot 71 plus vestRate) seed the pooled figures.
                    if (finalPlan != null) {
                        seg = (int) finalPlan.getValue(3);
                        String sym = finalPlan.getText(4);
                        String norm = source.formatValue(finalPlan, 19);
                        boolean isShort = finalPlan.getInt(2) == 1;
                        // Slot 74 = 1 marks group membership, so the limit loops below and
                        // collectRange treat the candidate as part of the pooled group.
                        sameNorm = isPaired && norm != null && norm.equals(TradePricer.licenseStatus);
                        finalPlan.setNumber(74, sameNorm ? 1.0 : 0.0);
                        boolean processed = false;
                        matchIndex = -1;
                        tradeCost = 0.0;
                        schedStart = vestRate;
                        shortFlag = false;
                        for (int idx = ordersA.size() - 1; idx >= 0; idx--) {
                            Order order = (Order) ordersA.get(idx);
                            if (seg != order.getValue(3) || sym == null || !sym.equals(order.getText(4))) {
                                continue;
                            }
                            tradeCost = order.getValue(30) + order.getValue(71);
                            double used = order.getValue(40);
                            holdPeriod = order.getValue(72) + used;
                            schedStart = order.getValue(71) + vestRate;
                            shortFlag = ((order.getInt(2) & 1) != 0) ^ isShort;
                            if (shortFlag) {
                                finalPlan.setNumber(73, order.getValue(5) - order.getValue(42));
                            }
                            // processed is true when the matched position already holds quantity
                            // and so was already counted in stats[36].
                            processed = order.getValue(5) != 0.0;
                            matchIndex = idx;
                            break;
                        }
                        // The extra slot added above is removed when the candidate's position is
                        // already held, or when the candidate joins a group whose pooled margin
                        // stats[59] is non-zero. Example: stats[36] = 3 gives slotCount 4, or 3
                        // for a held match.
                        slotCount = !processed && (!sameNorm || stats[59] == 0.0) ? slotCount : slotCount - 1;
                        initialCost = tradeCost;
                        initialHold = holdPeriod;
                    } else {
                        seg = -1;
                        matchIndex = -1;
                        shortFlag = false;
                        initialCost = 0.0;
                        tradeCost = 0.0;
                        initialHold = 0.0;
                        holdPeriod = 0.0;
                        schedStart = vestRate;
                        sameNorm = false;
                    }

                    // The funding cost in stats[44] is taken off the margin total before sizing.
                    double allocated = vestRate - stats[44];
                    int minCount;
                    // These minimums are one higher than the ones collectRange uses, because
                    // slotCount includes the candidate and collectRange's count does not.
                    if (isLicensed) {
                        minCount = 3;
                    } else if (planMode == 1) {
                        minCount = TradePricer.minCountPrimary;
                    } else {
                        minCount = TradePricer.minCountSecondary;
                    }

                    double reserve;
                    // With too few positions the reserve is the floor and schedMode is cleared,
                    // which skips the concentration pass.
                    if (minCount > 0 && slotCount < minCount) {
                        reserve = netInVal - initialMargin;
                        schedMode = false;
                    } else if (exposure == 0.0) {
                        reserve = 0.0;
                    } else {
                        // Example: allocated 5000, buffer and costAdjust 0, exposure 0.25,
                        // netInVal 1000, initialMargin 0 and probability 0.5 give (5000*0.75 +
                        // 1000) / (0.5 + 0.125) = 7600.
                        reserve = ((allocated + buffer - costAdjust) * (1.0 - exposure) + netInVal - initialMargin)
                                / (1.0 - probability + exposure * probability);
                    }

                    // The concentration pass adds the candidate's reserve to the pool. It then
                    // finds how far each position exceeds its share limit and charges the
                    // candidate's part of that excess back against the reserve.
                    if (schedMode && reserve > 0.0) {
                        boolean isFirstPass = true;
                        // In simConfigured mode the pass works on the share values in slot 17, and
                        // the group weight starts at zero. Otherwise the group weight starts from
                        // the pooled group margin stats[59].
                        double groupWeight = simConfigured ? 0.0 : stats[59];
                        double pooledShare = schedStart + reserve * probability;
                        double pooledHold = tradeCost + reserve * probability;
                        double licTotal = licVal + reserve;
                        double deducted = 0.0;

                        // index -1 (or the matched index) stands for the order being valued
                        for (int idx = ordersA.size() - 1; idx >= -1; idx--) {
                            // The loop visits every held position plus index -1. The candidate's
                            // own hold is pooledHold, meaning its existing hold plus reserve times
                            // probability, and its share is that hold divided by probability.
                            double refShare = 0.0;
                            double refHold = 0.0;
                            Order other;
                            boolean draw;
                            if (idx == matchIndex) {
                                refShare = pooledHold / (probability == 0.0 ? 1.0 : probability);
                                draw = sameNorm;
                                other = finalPlan;
                                refHold = pooledHold;
                            } else if (idx >= 0) {
                                other = (Order) ordersA.get(idx);
                                draw = false;
                            } else {
                                other = null;
                                draw = false;
                            }
                            if (other == null) {
                                continue;
                            }
                            // Positions with zero quantity, on side 2, or carrying one of the five
                            // trade codes are left out of the limit test.
                            if (idx != matchIndex) {
                                refShare = other.getValue(17);
                                refHold = other.getValue(30);
                                if (other.getValue(74) == 1.0) {
                                    draw = true;
                                }
                                int code = (int) other.getValue(43);
                                if (other.getValue(5) == 0.0 || other.getInt(2) == 2) {
                                    continue;
                                }
                                if (!isExcludedCode(code)) {
                                    continue;
                                }
                            }
                            // A group is tested once, at the first member reached; later members
                            // are skipped. baseScale is that member's hold as a fraction of the
                            // group weight. The group's hold becomes the group weight, plus the
                            // candidate's added hold when the candidate belongs to the group.
                            double baseScale;
                            if (simConfigured) {
                                baseScale = 1.0;
                            } else if (draw) {
                                if (!isFirstPass) {
                                    continue;
                                }
                                if (groupWeight == 0.0) {
                                    baseScale = 1.0;
                                } else {
                                    baseScale = refHold / groupWeight;
                                }
                                if (sameNorm) {
                                    refHold = reserve * probability + groupWeight;
                                } else {
                                    refHold = groupWeight;
                                }
                                isFirstPass = false;
                            } else {
                                baseScale = 1.0;
                            }
                            // The limit is the pool minus this position, or two thirds of that
                            // when there are more than two slots. Example: pool 9000, hold 3000
                            // and three slots give 2*6000/3 = 4000.
                            double eccentricity;
                            if (simConfigured) {
                                if (slotCount <= 2) {
                                    eccentricity = licTotal - refShare;
                                } else {
                                    eccentricity = 2.0 * (licTotal - refShare) / 3.0;
                                }
                            } else if (slotCount <= 2) {
                                eccentricity = pooledShare - refHold;
                            } else {
                                eccentricity = 2.0 * (pooledShare - refHold) / 3.0;
                            }
                            // With more than two slots, each other position also bounds the limit,
                            // at min(2/3 of the pool without it, twice the pool without both).
                            // Example: pool 9000, hold 3000 and other 4000 give min(3333, 4000),
                            // which lowers 4000 to 3333.
                            if (slotCount > 2) {
                                for (int k = ordersA.size() - 1; k >= -1; k--) {
                                    if (k == idx) {
                                        continue;
                                    }
                                    Order cmp;
                                    boolean altDraw;
                                    if (k == matchIndex) {
                                        altDraw = sameNorm;
                                        cmp = finalPlan;
                                    } else if (k >= 0) {
                                        cmp = (Order) ordersA.get(k);
                                        altDraw = cmp != null && cmp.getValue(74) == 1.0;
                                    } else {
                                        cmp = null;
                                        altDraw = false;
                                    }
                                    if (simConfigured) {
                                        altDraw = false;
                                    }
                                    if (cmp == null) {
                                        continue;
                                    }
                                    // A group member is not compared with another member of the
                                    // same group, since the group already counts as one position.
                                    if (!simConfigured && draw && altDraw) {
                                        continue;
                                    }
                                    double evalShare;
                                    double evalHold;
                                    if (k == matchIndex) {
                                        evalShare = pooledHold / (probability == 0.0 ? 1.0 : probability);
                                        evalHold = pooledHold;
                                    } else {
                                        evalHold = cmp.getValue(30);
                                        evalShare = cmp.getValue(17);
                                        int code = (int) cmp.getValue(43);
                                        if (cmp.getValue(5) == 0.0 || cmp.getInt(2) == 2) {
                                            continue;
                                        }
                                        if (!isExcludedCode(code)) {
                                            continue;
                                        }
                                    }
                                    // When the other position is a group member, its hold is
                                    // replaced by the group weight, plus the candidate's added
                                    // hold when the candidate belongs to the group.
                                    if (altDraw) {
                                        if (sameNorm) {
                                            evalHold = reserve * probability + groupWeight;
                                        } else {
                                            evalHold = groupWeight;
                                        }
                                    }
                                    double altEccentricity;
                                    if (simConfigured) {
                                        altEccentricity = Math.min(2.0 * (licTotal - evalShare) / 3.0,
                                                (licTotal - evalShare - refShare) * 2.0);
                                    } else {
                                        altEccentricity = Math.min(2.0 * (pooledShare - evalHold) / 3.0,
                                                (pooledShare - evalHold - refHold) * 2.0);
                                    }
                                    if (eccentricity > altEccentricity) {
                                        eccentricity = altEccentricity;
                                    }
                                }
                            }
                            // The shortfall is the excess over the limit. In simConfigured mode it
                            // is measured on shares and weighted by probability (the candidate's,
                            // or source slot 6 of the other order). For a group member, the group
                            // weight also grows by its hold less the shortfall.
                            double shortfall;
                            if (simConfigured) {
                                if (refShare > eccentricity) {
                                    shortfall = (refShare - eccentricity)
                                            * (idx == matchIndex ? probability : source.valueAt(other, 6));
                                } else {
                                    shortfall = 0.0;
                                }
                                if (draw) {
                                    groupWeight = refHold - shortfall + groupWeight;
                                }
                            } else if (refHold > eccentricity) {
                                shortfall = refHold - eccentricity;
                            } else {
                                shortfall = 0.0;
                            }
                            // Only excess on the candidate's own position, or on its group, is
                            // added to holdPeriod, which later reduces the reserve. Every excess
                            // counts toward deducted.
                            if (idx == matchIndex || draw && sameNorm) {
                                holdPeriod += shortfall * baseScale;
                            }
                            if (shortfall != 0.0) {
                                deducted += shortfall;
                            }
                        }

                        // Modes 9 and 19 add tiered charges read from each position's expiry code
                        // in source slot 7.
                        if (modeType == 9 || modeType == 19) {
                            double twoThirds = 2.0 * (pooledShare - deducted) / 3.0;
                            for (int k = ordersA.size() - 1; k >= -1; k--) {
                                // For k >= 0 the list entry replaces the candidate even at the
                                // matched index. The candidate itself is therefore only visited at
                                // k == -1, and only when it has no match.
                                Order cmp = null;
                                if (k == matchIndex) {
                                    cmp = finalPlan;
                                }
                                if (k >= 0) {
                                    cmp = (Order) ordersA.get(k);
                                }
                                if (cmp == null) {
                                    continue;
                                }
                                if (k != matchIndex) {
                                    cmp.getValue(30);
                                    cmp.getValue(70);
                                }
                                long expiryCode = (long) source.valueAt(cmp, 7);
                                double held = cmp.getValue(30);
                                double used = cmp.getValue(70);
                                double base = pooledShare - deducted;
                                double accrued = 0.0;
                                double remaining = held - used;
                                // Mode 19 charges the full hold against the undeducted pool. Mode
                                // 9 charges the hold not yet used (slot 30 minus slot 70) against
                                // the pool after deductions.
                                if (modeType == 19) {
                                    base = pooledShare;
                                    used = 0.0;
                                    remaining = held;
                                }
                                // An empty pool falls back to the total market value in stats[26].
                                if (base == 0.0) {
                                    base = stats[26];
                                }
                                // The first tier reads the two digits at the 10^8 place, and each
                                // later tier moves two places to the right. Example: code
                                // 5060708090 yields factors 0.50, 0.60, 0.70, 0.80 and 0.90. A
                                // pair of 99 counts as 1.0, meaning no charge.
                                long divisor = 100000000L;
                                double factor = 1.0;
                                if (remaining > 0.0) {
                                    factor = 1.0;
                                    accrued = 0.0;
                                    // two digits of the expiry code per tier
                                    for (int tier = 0; tier < 5; tier++) {
                                        factor = expiryCode / divisor % 100L / 100.0;
                                        if (factor >= 0.989) {
                                            factor = 1.0;
                                        }
                                        // Each tier charges (1 - factor) of its weighted slice of
                                        // the pool and takes that slice off remaining. The loop
                                        // stops once remaining goes negative.
                                        accrued += (1.0 - factor) * base * TradePricer.tierWeights[tier];
                                        remaining -= TradePricer.tierWeights[tier] * base;
                                        if (remaining < 0.0) {
                                            break;
                                        }
                                        divisor /= 100L;
                                    }
                                }
                                // Mode 19 applies only the last tier's factor to the whole hold.
                                // Mode 9 adds the charge on what remains to the used amount and
                                // the tier charges. The charge never exceeds the hold.
                                double charge;
                                if (modeType == 19) {
                                    charge = (1.0 - factor) * held;
                                } else {
                                    charge = remaining * (1.0 - factor) + used + accrued;
                                }
                                if (charge > held) {
                                    charge = held;
                                }
                                // A charge above what was already used raises deducted, and also
                                // holdPeriod when the position is the candidate's own.
                                if (charge > used) {
                                    deducted = deducted + (charge - used) + charge;
                                    if (k == matchIndex) {
                                        holdPeriod += charge;
                                    }
                                }
                            }
                        }
                        // In simConfigured grouped mode, the group weight built up above is capped
                        // against the pool left after deductions, using the two-thirds rule above
                        // two slots.
                        if (pooledHold > 0.0 && simConfigured && isPaired) {
                            double limit;
                            if (slotCount <= 2) {
                                limit = pooledShare - deducted - groupWeight;
                            } else {
                                limit = 2.0 * (pooledShare - deducted - groupWeight) / 3.0;
                            }
                            if (groupWeight > limit) {
                                deducted += groupWeight - limit;
                            }
                        }
                        // pooledHold minus initialCost equals reserve times probability, and
                        // holdPeriod started at initialHold. The result is the old reserve less
                        // the excess charged to the candidate divided by probability. Example:
                        // reserve 7600, probability 0.5 and charged excess 1000 give 7600 - 2000 =
                        // 5600.
                        reserve = (pooledHold - holdPeriod - initialCost + initialHold)
                                / (probability == 0.0 ? 1.0 : probability);
                        // The reserve may not exceed a ceiling built from the pool after
                        // deductions. Above it, the reserve becomes the ceiling minus the smaller
                        // of (1 - exposure) times the ceiling and deducted.
                        double ceiling = (pooledShare - deducted + buffer - costAdjust) * (1.0 - exposure) + netInVal
                                - initialMargin;
                        if (reserve > ceiling) {
                            reserve = ceiling - Math.min((1.0 - exposure) * ceiling, deducted);
                        }
                    }

                    // Mode 8 scales a positive reserve by exposure and mode 6 scales it by 0.67.
                    // Neither result goes below the floor.
                    if (reserve > 0.0) {
                        if (modeType == 8) {
                            reserve = Math.max(netInVal - initialMargin, reserve * exposure);
                        }
                        if (modeType == 6) {
                            reserve = Math.max(netInVal - initialMargin, reserve * 0.67);
                        }
                    }

                    // When the candidate does not oppose its held position, the reserve is clamped
                    // between the floor and stats[7] plus the floor. computeSettlement then turns
                    // it into a fee in slot 69 and a quantity in slot 73. Segment 4 only clears
                    // slot 73.
                    if (finalPlan != null && !shortFlag) {
                        if (seg == 4) {
                            finalPlan.setNumber(73, 0.0);
                        } else {
                            reserve = Math.min(Math.max(reserve, netInVal - initialMargin),
                                    stats[7] + netInVal - initialMargin);
                            this.computeSettlement(source, finalPlan, true, false, stats, null, null,
                                    TradePricer.alternateMode, reserve == 0.0 ? 1.0E-5 : reserve, exposure);
                        }
                    }

                    // A negative reserve in schedMode with non-zero exposure is replaced by min(0,
                    // stats[27]*(1.1 - exposure) + floor). The result is capped at stats[7] plus
                    // the floor.
                    double capped = Math.min(reserve < 0.0 && schedMode && exposure != 0.0
                            ? Math.min(0.0, stats[27] * (1.0 - exposure + 0.1) + netInVal - initialMargin)
                            : reserve, stats[7] + netInVal - initialMargin);

                    // For unlicensed accounts, a positive figure is zeroed by any of three checks
                    // below. The first zeroes it for a candidate whose code from source slot 10,
                    // plus 48, is not in allowedCodes.
                    if (capped > 0.0 && !isLicensed) {
                        boolean allowPass = true;
                        if (TradePricer.allowedCodes != null) {
                            int code = (int) source.valueAt(finalPlan, 10);
                            allowPass = false;
                            for (int idx = 0; idx < TradePricer.allowedCodes.length; idx++) {
                                if (code + 48 == TradePricer.allowedCodes[idx]) {
                                    allowPass = true;
                                    break;
                                }
                            }
                        }
                        if (finalPlan != null && !allowPass) {
                            capped = 0.0;
                        } else if ((TradePricer.useNetting ? 0.0 : mtm) + premium + stats[9]
                                + stats[15] < TradePricer.limits[TradePricer.slotFifth]) {
                            // The second check zeroes the figure when premium plus slot 9 plus
                            // stats[15], plus the short cost unless useNetting is set, is under
                            // the limit at slotFifth.
                            capped = 0.0;
                        } else if (TradePricer.checkFloor && premium < 0.0 && netInVal < 0.0) {
                            // The third check applies with checkFloor when premium and netInVal
                            // are both negative. bottom is max(premium, stats[18] - stats[15]) and
                            // residual is max(premium - bottom, stats[17] - stats[18]). The figure
                            // is zeroed when min(0, premium - bottom - residual) plus short cost
                            // and slot 9 is under the limit.
                            double bottom;
                            if (premium < stats[18] - stats[15]) {
                                bottom = stats[18] - stats[15];
                            } else {
                                bottom = premium;
                            }
                            double residual;
                            if (premium - bottom < stats[17] - stats[18]) {
                                residual = stats[17] - stats[18];
                            } else {
                                residual = premium - bottom;
                            }
                            if ((premium - bottom - residual < 0.0 ? premium - bottom - residual : 0.0) + mtm
                                    + stats[9] < TradePricer.limits[TradePricer.slotFifth]) {
                                capped = 0.0;
                            }
                        }
                    }
                    // The figure returned is never below the floor netInVal - initialMargin.
                    output = Math.max(capped, netInVal - initialMargin);
                }
            }
        }

        return output;
    }

    /**
     * Values a position for one scenario step. The rate, less a decay term that shrinks as
     * priorPeriods approaches stepCount, is priced according to the code and multiplied by the
     * signed position. computeMinimum calls it once per step and leg; collect and collectRange
     * call it once with requotedFlag set.
     */
    public double calcInterest(MetricSource source, Order order, double priorPeriods, int modeIdx,
            int amortIdx, boolean requotedFlag, int planType, double baseUnit,
            double rate, long timeToMat, double shares, boolean shortFlag) {

        double accrued;
        // A non-positive rate values to zero, and the first such order also fills cacheKey.
        if (rate <= 0.0) {
            if (this.cacheKey == null) {
                this.cacheKey = order.getText(3) + ":" + order.getText(4);
            }
            accrued = 0.0;
        } else {
            // A non-positive baseUnit is replaced by 0.3, and the caller's shares are then
            // overridden with 100.
            if (baseUnit <= 0.0) {
                baseUnit = 0.3;
                shares = 100.0;
            }
            // Apart from code 86, a position whose timeToMat is not positive values to zero.
            if (planType != 86 && timeToMat <= 0L) {
                accrued = 0.0;
            } else {
                // Milliseconds become whole days plus one. Example: 36 hours gives 1 + 1 = 2 days,
                // passed on as 2/365 years.
                long elapsed = timeToMat / 86400000L + 1L;
                int exerPer = (int) order.getValue(modeIdx);
                // The per-unit count comes from the order slot at modeIdx, and is negated when
                // shortFlag is set and the count is positive.
                double position = shares * (shortFlag && exerPer > 0 ? -exerPer : exerPer);
                // A baseUnit above 0.02 loses 0.02, so 0.3 becomes 0.28.
                if (baseUnit > 0.02) {
                    baseUnit -= 0.02;
                }
                double mtoVal;
                if (requotedFlag) {
                    mtoVal = 0.0;
                } else {
                    // Decay is rate times baseUnit spread over stepCount steps, counted for the
                    // steps not yet passed. Example: rate 100, baseUnit 0.28 and priorPeriods 0
                    // give -(100*0.28/15)*15 = -28, while priorPeriods 15 gives 0. requotedFlag
                    // skips the term.
                    mtoVal = -(rate * baseUnit / stepCount) * (stepCount - priorPeriods);
                }
                double finalCapital;
                switch (planType) {
                    case 67:
                    case 80:
                        // Codes 67 and 80 are priced by Config.optionPrice from the shifted rate,
                        // the strike in slot 48, source slot 11 plus amortIdx times slot 12, slots
                        // 13 and 14, and the years to maturity. requotedFlag passes 99 as the
                        // type.
                        finalCapital = Config.optionPrice(requotedFlag ? 99 : planType, rate + mtoVal, order.getValue(48),
                                source.valueAt(order, 11) + amortIdx * source.valueAt(order, 12),
                                source.valueAt(order, 13), source.valueAt(order, 14), elapsed / 365.0, position);
                        // The condition groups as (long or requoted, and negative) or NaN. A NaN
                        // price therefore always becomes 0, and a negative price does too for long
                        // or requoted positions.
                        if ((position > 0.0 || requotedFlag) && finalCapital < 0.0 || Double.isNaN(finalCapital)) {
                            finalCapital = 0.0;
                        }
                        // A requoted code 80 price becomes -(1 - price), and every requoted price
                        // is then scaled by the rate.
                        if (requotedFlag) {
                            if (planType == 80) {
                                finalCapital = -(1.0 - finalCapital);
                            }
                            finalCapital *= rate;
                        }
                        break;
                    // Codes 82 and 86 take minus the rate times (1 + baseUnit).
                    case 82:
                    case 86:
                        finalCapital = -rate * (1.0 + baseUnit);
                        break;
                    // Other codes take the decay term shifted by 2% of the rate: down for a long
                    // position, up otherwise.
                    default:
                        finalCapital = mtoVal - (position > 0.0 ? 0.02 : -0.02) * rate;
                        break;
                }
                // The result is the per-unit value times the signed position.
                accrued = finalCapital * position;
            }
        }
        return accrued;
    }

    /**
     * Chooses a reference rate for an order. The primary quote comes from source slot 27 or 24, or
     * slot 26 when that is non-positive. It is replaced by an alternative from slot 3, 28 or 25
     * when the alternative is positive. With logPlan and recordExtra, the chosen figure is also
     * stored in slot 41.
     */
    double pickRate(MetricSource source, Order order, int planType,
            boolean privateRate, boolean exerFlag, boolean exerVal,
            boolean logPlan) {

        double exitUid = 0.0;
        double mtoStrikeApprOrd = source.valueAt(order, exerVal ? 27 : 24);
        if (mtoStrikeApprOrd <= 0.0) {
            mtoStrikeApprOrd = source.valueAt(order, 26);
        }

        // Code 70 takes slot 3 when exerFlag is set or no primary quote exists. Codes 67 and 80
        // take slot 28 or 25, but only when exerFlag is set and privateRate is not.
        if (planType == 70 && (exerFlag || mtoStrikeApprOrd <= 0.0)) {
            exitUid = source.valueAt(order, 3);
        } else if (!privateRate && exerFlag && (planType == 67 || planType == 80)) {
            int idx = exerVal ? 28 : 25;
            exitUid = source.valueAt(order, idx);
        }

        if (logPlan && TradePricer.recordExtra) {
            order.setNumber(41, mtoStrikeApprOrd <= 0.0 ? exitUid : mtoStrikeApprOrd);
        }

        // A NaN or non-positive alternative falls back to the primary quote.
        return !(exitUid > 0.0) ? mtoStrikeApprOrd : exitUid;
    }

    /**
     * Values one pending or paired order as its settlement amount, which is the fee signed by side
     * plus the notional, then adjusts it by code. In alternateMode, codes 70/89 and 67/80 add the
     * uncovered quantity times a unit value. Otherwise, tradable codes use the net of slot 49 and
     * a leverage factor from stats[14]. collectRange floors the result at zero and adds it to its
     * premium total.
     */
    @Override
    public double evaluate(MetricSource source, Order pair, boolean use2, Order state,
            double[] stats, ObjectArrayList table) {

        int seg = pair.getInt(2);
        int type = (int) pair.getValue(43);
        // With exclude and include set, computeSettlement returns the FX-scaled signed fee plus
        // notional for sides 1 and 2, and the fee alone for other sides.
        double mtm = computeSettlement(source, pair, true, true, stats, table, state, false, 0.0, 0.0);
        boolean segShort = seg == 1;
        int secType = (int) pair.getValue(3);

        // The held row comes from source.rowOf by security type and symbol. adj is the state
        // order's slot 28, or 0 without a state.
        if (TradePricer.alternateMode && (type == 70 || type == 89)) {
            Order rec = source.rowOf(secType, pair.getText(4));
            int adj = (int) (state == null ? 0.0 : state.getValue(28));
            // The extra is added when there is no held row, when both rows are on side 2 or both
            // are not, or when the open quantity after adj covers the held row's open quantity
            // (slot 5 minus slot 42).
            if (rec == null || (seg == 2) == (rec.getInt(2) == 2)
                    || pair.getValue(28) - adj >= rec.getValue(5) - rec.getValue(42)) {
                // Only held quantity on the opposite side is netted off. Example: open 10, adj 0,
                // opposite held 4 and unit value 3 add (10 - 4)*3 = 18.
                double cost = pair.getValue(49);
                mtm += (pair.getValue(28) - adj - (rec != null && (seg == 2) != (rec.getInt(2) == 2)
                        ? rec.getValue(5) - rec.getValue(42) : 0.0)) * cost;
            }
        } else if (TradePricer.alternateMode && (type == 67 || type == 80)) {
            Order rec = source.rowOf(secType, pair.getText(4));
            int adj = (int) (state == null ? 0.0 : state.getValue(28));
            if (rec == null || (seg == 2) == (rec.getInt(2) == 2)
                    || pair.getValue(28) - adj >= rec.getValue(5) - rec.getValue(42)) {
                // For codes 67 and 80 the unit value is 100 times the price in slot 6.
                double accomplish = 100.0 * pair.getValue(6);
                mtm += (pair.getValue(28) - adj - (rec != null && (seg == 2) != (rec.getInt(2) == 2)
                        ? rec.getValue(5) - rec.getValue(42) : 0.0)) * accomplish;
            }
        } else if (!TradePricer.alternateMode && use2 && isTradeCode(type)
                && (type != 67 && type != 80 || !segShort)) {
            // source.spread is called on the order, and on the state order when there is one,
            // before their slot 49 is read.
            source.spread(pair, use2, state, false);
            // Codes 67 and 80 reverse the sign of the settlement amount.
            double net = -pair.getValue(49) + (type != 67 && type != 80 ? mtm : -mtm);
            double strk = Math.max(stats[14], 1.0);
            if (state != null) {
                source.spread(state, use2, null, false);
                net = state.getValue(49)
                        - this.computeSettlement(source, state, true, true, stats, table, null, false, 0.0, 0.0) + net;
            }
            // The net is multiplied by strk when non-negative and by 2 - strk when negative.
            // Example: strk 1.5 turns 100 into 150 and -100 into -50.
            mtm = net - (net < 0.0 ? (strk - 1.0) * net : -net * (strk - 1.0));
        } else {
            // With use2 set, slot 49 is overwritten with mtm - mtm.
            if (use2) {
                pair.setNumber(49, mtm - mtm);
            }
            // A state order's own settlement amount is subtracted from the result.
            if (state != null) {
                mtm -= this.computeSettlement(source, state, true, true, stats, table, null, false, 0.0, 0.0);
            }
            // In margin mode a positive code 70 value is multiplied by max(stats[14], 1).
            if (mtm > 0.0 && stats[0] == 2.0 && type == 70) {
                mtm *= Math.max(stats[14], 1.0);
            }
        }

        return mtm;
    }

    /**
     * Computes an order's fee and notional, scaled by an FX factor. exclude reads the open
     * quantity and amount (slots 28, 29) instead of the full ones (5, 7). include returns at once
     * for sides 1 and 2. alternate returns the notional instead of the fee. A non-zero modVol
     * resizes the order to that notional and writes the fee to slot 69 and the resulting quantity
     * to slot 73.
     */
    public double computeSettlement(MetricSource source, Order order, boolean exclude, boolean include,
            double[] stats, ObjectArrayList table, Order state, boolean alternate,
            double modVol, double contribution) {

        int segSide = order.getInt(2);
        double volume = order.getValue(exclude ? 28 : 5);
        double price = order.getValue(exclude ? 29 : 7);
        order.getValue(exclude ? 16 : 15);
        double adLimit = TradePricer.limits[TradePricer.slotRate];

        // The FX side is 0 when the source is the order's refA and 1 otherwise. It selects source
        // slot 33 or 34, and the inverse flag in slot 52 or 53 that update set.
        int baseSide = source == order.refA ? 0 : 1;
        double schedWt = TradePricer.convertFx ? source.valueAt(order, baseSide + 33) : 1.0;
        if (schedWt == 0.0)
            schedWt = 1.0;

        // hitScore converts into the source's currency; update sets slot 51 to 100 for GBX prices
        // and 1 otherwise. Example: rate 1.25 with slot 51 = 1 gives 1.25 when the inverse flag is
        // set and 0.8 otherwise.
        double hitScore;
        if (order.getValue(52 + baseSide) == 1.0) {
            hitScore = schedWt / order.getFactor(51);
        } else {
            hitScore = 1.0 / (schedWt * order.getFactor(51));
        }

        int typeX = (int) order.getValue(43);
        double baseNatureVal = order.getFactor(46);
        double amt = price * baseNatureVal;
        // The per-unit value is the amount times slot 46 divided by quantity. With no quantity, or
        // no amount, it falls back to slot 6 times slot 46.
        double rate = (volume == 0.0) ? 0.0 : amt / volume;
        if (rate == 0.0) {
            rate = order.getValue(6) * baseNatureVal;
        }
        // A target notional fixes the quantity. Example: modVol 5000 at per-unit 25 gives quantity
        // 200 and notional 5000.
        if (modVol != 0.0 && rate != 0.0) {
            volume = modVol / rate;
            amt = volume * rate;
        }

        // A side-16 row valued on its open amounts takes the side of its state order.
        if (exclude && state != null && segSide == 16) {
            segSide = state.getInt(2);
        }

        // When stats[13] is 0, every minimum charge is zero.
        boolean noHandsLol = stats[13] == 0.0;
        boolean isTrade = segSide == 2;
        boolean isTradeX = segSide == 1;

        double adjAmt = 0.0, feeAmt = 0.0, waiveAmt = 0.0;

        // alternateMode uses fixed rates. Codes 70 and 67/80 pay a per-unit rate, negated on side
        // 2, plus an extra fixed charge for open valuation or when slot 21 is 1, and their
        // notional is dropped. Other codes pay defaultRate under the same condition.
        if (TradePricer.alternateMode) {
            if ((isTrade || isTradeX) && volume > 0.0) {
                if (typeX == 70) {
                    feeAmt = TradePricer.typeFRate * volume * (isTrade ? -1 : 1);
                    if (exclude || order.getValue(21) == 1.0) {
                        feeAmt += TradePricer.typeFExtra * (isTrade ? -1 : 1);
                    }
                    amt = 0.0;
                } else if (typeX == 67 || typeX == 80) {
                    feeAmt = TradePricer.typeCRate * volume * (isTrade ? -1 : 1);
                    if (exclude || order.getValue(21) == 1.0) {
                        feeAmt += TradePricer.typeCExtra * (isTrade ? -1 : 1);
                    }
                    amt = 0.0;
                } else if (exclude || order.getValue(21) == 1.0) {
                    feeAmt = TradePricer.defaultRate;
                }
            }
        } else if (exclude) {
            // Open valuation takes the minimum charge and the fixed add-on from limits. A waiver
            // amount in slot 27 removes the minimum.
            adjAmt = noHandsLol ? 0.0 : TradePricer.limits[TradePricer.slotBase + 1];
            adLimit = noHandsLol ? 0.0 : TradePricer.limits[TradePricer.slotThird];
            waiveAmt = order.getValue(27);
            if (waiveAmt > 0.0) {
                adjAmt = 0.0;
            }
        } else {
            // Full valuation with a quantity in slot 20 (set by collectRange) prices the quantity
            // beyond this order's own as waiveAmt. The minimum is then lowered by stats[13]
            // percent of it, but not below zero.
            int inc = (int) order.getValue(20);
            if (inc > 0) {
                waiveAmt = (inc - volume) * amt / volume;
                adjAmt = noHandsLol ? 0.0
                        : Math.max(0.0, TradePricer.limits[TradePricer.slotBase + 1] - stats[13] * waiveAmt / 100.0);
            }
        }

        if (segSide == 1 || segSide == 2) {
            int tradeType = order.getInt(3);
            String tradeKey = order.getText(4);

            if (!TradePricer.alternateMode) {
                // Keyed pricing. pairKeys alternates a key and a token, and pairValues holds one
                // block of factors per pair.
                if (tradeKey != null && TradePricer.pairKeys != null
                        && (tradeType == 6 || tradeType == 2)) {
                    String[] pairs = TradePricer.pairKeys;
                    double[] factors = TradePricer.pairValues;
                    String token = order.getText(54);
                    if (token == null)
                        token = source.formatValue(order, 54);

                    // Type 2 matches the key "LN"; other types match by symbol suffix. A match
                    // whose token equals the order's slot 54 text, or any match when there is no
                    // token, ends the scan; otherwise the last match is used. With no match, block
                    // 0 is used.
                    int match = 0;
                    for (int i = 0; i + 1 < pairs.length; i += 2) {
                        boolean idMatch;
                        if (tradeType == 2) {
                            idMatch = "LN".equals(pairs[i]);
                        } else {
                            idMatch = tradeKey.endsWith(pairs[i]);
                        }
                        if (idMatch) {
                            match = i >> 1;
                            if (token == null || token.equals(pairs[i + 1]))
                                break;
                        }
                    }

                    // each key pair owns a block of 15 factors
                    int offset = match * 15;
                    double baseVol = factors[offset + (exclude ? 0 : 1)];
                    // Factor 9 is the minimum charge. It is zero when stats[13] is zero.
                    double minCharge = noHandsLol ? 0.0 : factors[offset + 8 + 1];

                    // Open valuation drops the minimum when a waiver exists. Full valuation keeps
                    // it only with a waiver, lowered by the waiver's percentage charge.
                    if (exclude) {
                        if (waiveAmt > 0.0) {
                            minCharge = 0.0;
                        }
                    } else if (waiveAmt == 0.0) {
                        minCharge = 0.0;
                    } else if (noHandsLol) {
                        minCharge = 0.0;
                    } else {
                        minCharge = Math.max(0.0, minCharge - waiveAmt * factors[offset + 2 + 1] / 100.0);
                    }

                    // Factor 3 is a percentage of notional and factor 6 a per-unit charge on
                    // quantity (plus slot 25 when open). A non-zero factor 10 takes the larger of
                    // the two; otherwise they are summed. Example: notional 100000 at 0.1% is 100
                    // and 1000 units at 0.01 is 10, giving 100 or 110.
                    double feeAdj = factors[offset + 2 + 1] * amt / 100.0;
                    double extra;
                    if (factors[offset + 10] != 0.0) {
                        double perUnit = factors[offset + 5 + 1];
                        extra = Math.max(feeAdj, ((exclude ? order.getValue(25) : 0.0) + volume) * perUnit);
                    } else {
                        double perUnit = factors[offset + 5 + 1];
                        extra = ((exclude ? order.getValue(25) : 0.0) + volume) * perUnit + feeAdj;
                    }

                    // The fee is the larger of that charge and the minimum, plus the side's
                    // percentage from factor 11 or 12.
                    feeAmt = (!(extra < minCharge) ? extra : minCharge)
                            + factors[offset + (isTrade ? 12 : 11)] * amt / 100.0;

                    // Open valuation adds a per-side charge from factor 13 or 14, at most once per
                    // key and side. It is dropped when an earlier row in table has the same side,
                    // key and type and a filled or open quantity. The scan stops at this order or
                    // at the state order.
                    if (exclude) {
                        double swapExtra = factors[offset + (isTrade ? 14 : 13)];
                        if (swapExtra != 0.0 && table != null) {
                            for (int idx = 0; idx < table.size(); idx++) {
                                Order row = (Order) table.get(idx);
                                if (row == order)
                                    break;
                                if (row == state)
                                    break;
                                if (row != null) {
                                    int s = row.getInt(2);
                                    if ((s == 1 || s == 2)
                                            && (s == 2) == isTrade
                                            && tradeKey.equals(row.getText(4))
                                            && row.getValue(25) + row.getValue(28) > 0.0
                                            && tradeType == row.getInt(3)) {
                                        swapExtra = 0.0;
                                        break;
                                    }
                                }
                            }
                        }
                        feeAmt = swapExtra + feeAmt;
                    }
                } else if (isExcludedCode(typeX)) {
                    // Codes outside the five pay the larger of the minimum and the stats[13]
                    // percentage, plus adLimit, plus the side percentage from stats[11] or
                    // stats[12].
                    feeAmt = Math.max(noHandsLol ? 0.0 : adjAmt, stats[13] * amt / 100.0)
                            + adLimit
                            + stats[isTrade ? 12 : 11] * amt / 100.0;
                } else {
                    boolean isFxSwap = typeX == 67 || typeX == 80;
                    // The rateTable index adds 2 for codes 67 and 80, and 4 unless the key starts
                    // with "FT".
                    int lookupIdx = (isFxSwap ? 2 : 0) + (tradeKey != null && tradeKey.startsWith("FT") ? 0 : 4);

                    // Code 86 pays no fee. Other codes pay a per-unit rate plus a percentage from
                    // the alternate table.
                    if (typeX == 86) {
                        feeAmt = 0.0;
                    } else {
                        feeAmt = TradePricer.rateTable[lookupIdx] * volume
                                + TradePricer.rateTableAlt[lookupIdx] * amt / 100.0;
                    }

                    // Only codes 67 and 80 keep their notional here.
                    if (!isFxSwap) {
                        amt = 0.0;
                    } else if (isTrade) {
                        amt *= -1.0;
                    }

                    if (isTrade && isFxSwap)
                        amt *= -1.0;
                    else if (isTrade && exclude)
                        feeAmt *= -1.0;
                }
            }

            // This is the early return for sides 1 and 2. The side-2 fee is negated and added to
            // the notional, and the modVol writes below are skipped.
            if (include && !alternate) {
                return hitScore * ((isTrade ? -feeAmt : feeAmt) + amt);
            }
        }

        // Slot 73 gets what modVol buys after contribution times the fee and one more fee.
        // Example: modVol 5000, fee 10, contribution 1 and per-unit 25 give (4990 - 10)/25 =
        // 199.2. It is 0 when what is left does not exceed the fee.
        if (modVol != 0.0) {
            order.setNumber(69, feeAmt);
            double vol = modVol - feeAmt * contribution;
            order.setNumber(73, rate != 0.0 && !(vol <= feeAmt) ? (vol - feeAmt) / rate : 0.0);
        }

        // With alternate set the notional is returned; otherwise the fee is returned. Both are
        // scaled by hitScore.
        if (alternate) {
            return hitScore * amt;
        }

        return hitScore * feeAmt;
    }

    /**
     * Reads an engine state value as an int. collect and collectRange compare index 4 with the
     * current date encoded as year*10000 + month*100 + day, using Calendar's YEAR, zero-based
     * MONTH and DAY_OF_MONTH fields.
     */
    int lookupValue(int idx) {
        Engine engine = Config.engine;
        return (int) engine.getStateValue(idx);
    }

    /**
     * Maps one index onto three sources: 0 is focal, 1 through aSize is normList[idx - 1], and
     * anything above is commList[idx - aSize - 1]. Example: aSize 3 and idx 4 give commList[0].
     */
    Order findNeighbor(int idx, int aSize, Order focal, ObjectArrayList normList,
            ObjectArrayList commList) {
        Order candidate;
        if (idx == 0) {
            candidate = focal;
        } else if (idx <= aSize) {
            candidate = (Order) normList.get(idx - 1);
        } else {
            candidate = (Order) commList.get(idx - aSize - 1);
        }

        boolean skip = false;
        double amount = 0.0;
        if (candidate == null) {
            skip = true;
        } else {
            // Null entries and entries with zero quantity give null. The quantity is read from
            // slot 28 for focal and commList entries and from slot 5 for normList entries.
            int fieldIdx = (idx == 0 || idx > aSize) ? 28 : 5;
            amount = candidate.getValue(fieldIdx);
            if (amount == 0.0) {
                skip = true;
            }
        }

        if (!skip) {
            // commList entries are returned only when their side is 1 or 2.
            if (idx > aSize) {
                int seg = candidate.getInt(2);
                if (seg == 1 || seg == 2)
                    return candidate;
                return null;
            }
            return candidate;
        }
        return null;
    }

    /**
     * Returns its argument unchanged. update passes the leg name through it.
     */
    public String passThrough(String input) {
        return input;
    }

    /**
     * Delegates to TradePricer.decodeTradeCode. computeValue calls it with flag 4 after update.
     */
    @Override
    public void setState(Order record, int flag) {
        TradePricer.decodeTradeCode(record, flag);
    }

    /**
     * Totals the child rows of an anchor. Rows with slot 9 equal to zero and slot 13 equal to the
     * anchor's uid contribute their slots 28 and 25.
     */
    @Override
    public void attachOrders(Order anchor, ObjectArrayList table, int offset) {

        double accStat = 0.0;
        double sumStat = 0.0;
        double rateStat = 0.0;
        double wtdRateSum = 0.0;

        for (int idx = 0; idx < table.size(); idx++) {
            Order row = (Order) table.get(idx);
            if (row == null)
                continue;
            if (row.getValue(9) != 0.0)
                continue;
            if (row.getValue(13) != anchor.uid)
                continue;

            double mtgeSum = row.getValue(28);
            double factorSum = row.getValue(25);

            rateStat += mtgeSum + factorSum;
            wtdRateSum += row.getValue(26) * factorSum;
            accStat += factorSum;
            sumStat += mtgeSum;
        }

        // Slot 58 gets open plus filled, 59 filled, 61 open, and 60 the fill-weighted average of
        // slot 26. Example: fills of 10 at 5 and 30 at 9 give (50 + 270)/40 = 8. Slot 60 is 0 when
        // nothing is filled.
        anchor.setNumber(58, rateStat);
        anchor.setNumber(59, accStat);
        anchor.setNumber(61, sumStat);
        anchor.setNumber(60, accStat > 0.0 ? wtdRateSum / accStat : 0.0);
    }

    /**
     * A lighter valuation pass. It refreshes records when the source is inactive, marks each held
     * position to market with FX conversion and option revaluation, and writes base, close and
     * market totals to stats 24 to 26 and 52 to 58. Unlike collectRange it computes no margin,
     * fees or final figure.
     */
    @Override
    public void collect(MetricSource source, ObjectArrayList orders, ObjectArrayList filter,
            ObjectArrayList factors, double[] stats) {

        // With an engine state provider, the state code is read once from the root security type.
        // Otherwise it is read per marked order from source slot 30.
        int renewPlan = 0;
        Engine engine = Config.engine;
        boolean hasSession;
        if (engine != null && Engine.stateProvider != null) {
            renewPlan = engine.getStateCode(Config.rootSecType);
            hasSession = true;
        } else {
            hasSession = false;
        }

        // When the source is inactive, update runs over all three lists before any slot is read.
        if (!source.isActive()) {
            for (int step = 0; step < 3; step++) {
                ObjectArrayList target;
                if (step == 0)
                    target = orders;
                else if (step == 1)
                    target = filter;
                else
                    target = factors;

                if (target != null) {
                    for (int idx = target.size() - 1; idx >= 0; idx--) {
                        this.update(source, (Order) target.get(idx));
                    }
                }
            }
        }

        int mode = (int) stats[4];
        long now = Config.now();
        double realizedSum;
        double baseSum;
        double closeSum;
        double valueSum;
        double specialBaseSum;
        double specialCloseSum;
        double specialValueSum;
        double longValue;
        double shortValue;
        double accruedSum;

        if (orders != null) {
            double unusedSum = 0.0;
            closeSum = 0.0;
            valueSum = 0.0;
            specialBaseSum = 0.0;
            specialCloseSum = 0.0;
            specialValueSum = 0.0;
            longValue = 0.0;
            shortValue = 0.0;
            accruedSum = 0.0;
            realizedSum = 0.0;
            double dayGain = 0.0;
            baseSum = 0.0;

            for (int idx = 0; idx < orders.size(); idx++) {
                Order order = (Order) orders.get(idx);
                // sibling is the instrument update attached. refE or refF is the FX rate update
                // found for this side.
                Instrument instr = (Instrument) order.sibling;
                double mtgeAway = order.getFactor(46);
                int planType = (int) order.getValue(43);

                int baseSide = source == order.refA ? 0 : 1;
                Instrument fxInstr = (Instrument) (baseSide == 0 ? order.refE : order.refF);
                double observed;
                if (TradePricer.convertFx) {
                    if (fxInstr == null)
                        observed = 1.0;
                    else
                        observed = fxInstr.lastPrice();
                } else
                    observed = 1.0;

                // A missing or zero FX price counts as 1.
                if (observed == 0.0)
                    observed = 1.0;

                double mtgeY;
                if (order.getValue(baseSide + 52) == 1.0) {
                    mtgeY = observed / order.getFactor(51);
                } else {
                    mtgeY = 1.0 / (observed * order.getFactor(51));
                }

                double adjustedRenewal = order.getValue(5);
                double baseRate = instr == null ? 0.0 : instr.lastPrice();
                double rateFloor = instr == null ? 0.0 : instr.referencePrice();
                if ((instr == null ? null : instr.getPart(0)) == null) {
                    order.getText(4);
                }

                boolean premFlag = order.getInt(2) == 2;

                // When there is neither a live nor a reference price, slot 10 supplies both.
                if (baseRate == 0.0 && rateFloor == 0.0) {
                    rateFloor = order.getValue(10);
                    baseRate = rateFloor;
                }

                // Code 86 positions are not marked.
                boolean analysisOnly = isNotSpecial(planType);

                // Only positions with a quantity in slot 5 are marked.
                if (adjustedRenewal != 0.0) {
                    if (!hasSession)
                        renewPlan = (int) source.valueAt(order, 30);
                    double margin = order.getValue(12);
                    double expPer = order.getValue(21);
                    if (margin == 0.0)
                        margin = order.getValue(6);
                    if (rateFloor == 0.0)
                        rateFloor = baseRate;
                    if (baseRate == 0.0)
                        baseRate = rateFloor;
                    // The cost price is slot 12, else slot 6. When both are zero it is the
                    // reference price, except for code 87.
                    double basePrice = margin == 0.0 && planType != 87 ? rateFloor : margin;
                    // A closed quantity in slot 21 blends slot 22 into the reference price.
                    // Example: quantity 100, closed 40, price 10 and slot 22 = 500 give (10*60 +
                    // 500)/100 = 11. A closed quantity at or above the quantity gives 500/closed.
                    if (expPer > 0.0) {
                        if (expPer < adjustedRenewal) {
                            rateFloor = (rateFloor * (adjustedRenewal - expPer) + order.getValue(22)) / adjustedRenewal;
                        } else {
                            rateFloor = order.getValue(22) / expPer;
                        }
                    }

                    // Prices at or below 1e-5 count as missing, and a position is marked only when
                    // its settlement price exists.
                    double remain = instr == null ? 0.0 : instr.settlementPrice();
                    if (baseRate <= 0.00001)
                        baseRate = 0.0;
                    if (remain <= 0.00001)
                        remain = 0.0;

                    if (analysisOnly && remain != 0.0) {
                        double sv = baseRate * mtgeAway * adjustedRenewal;
                        double su = rateFloor * mtgeAway * adjustedRenewal;
                        double ext = basePrice * mtgeAway * adjustedRenewal;
                        int sign = premFlag ? -1 : 1;

                        // Outside alternateMode, options are revalued. Expiry is the day in slot
                        // 47 plus windowStartHour hours, the rate comes from pickRate, and the
                        // value comes from calcInterest in requoted mode.
                        if (!TradePricer.alternateMode && (planType == 67 || planType == 80)) {
                            int expiry = (int) order.getValue(47);
                            Config.setCalendar(this.calendar, expiry);
                            long expiryTime = this.calendar.getTime().getTime() + TradePricer.windowStartHour * 3600000L;
                            double underlying = this.pickRate(source, order, mode, true, false, false, false);
                            double factor = order.getFactor(46);
                            double optionValue = this.calcInterest(source, order, 0.0, 5, 0, true, planType,
                                    source.valueAt(order, 6), underlying, expiryTime - now, factor, premFlag);
                            double marked;
                            // With state code 2 or 3 and a previous rate, the live price is
                            // rebuilt from the rate change times the option value per signed unit,
                            // plus the settlement price.
                            if (underlying != 0.0 && optionValue != 0.0 && renewPlan > 1 && renewPlan < 4) {
                                double previous = this.pickRate(source, order, planType, false, true, true, false);
                                if (previous != 0.0) {
                                    baseRate = (underlying - previous) * optionValue
                                            / ((premFlag && adjustedRenewal > 0.0 ? -adjustedRenewal : adjustedRenewal)
                                                    * underlying * factor)
                                            + remain;
                                    if (baseRate != 0.0) {
                                        marked = baseRate * mtgeAway * adjustedRenewal;
                                    } else {
                                        marked = sv;
                                    }
                                } else {
                                    marked = sv;
                                }
                            } else {
                                marked = sv;
                            }
                            // Slots 10 and 27 receive the rebuilt price and the marked value. The
                            // option's excess over the mark moves the market, close and base
                            // values, signed by side.
                            order.setNumber(10, baseRate);
                            order.setNumber(27, marked);
                            ext = sign * (optionValue - marked) + ext;
                            sv = marked + sign * (optionValue - marked);
                            su = sign * (optionValue - marked) + su;
                        }

                        // In alternateMode, codes 70 and 89 contribute an accrual of |slot 39| (or
                        // slot 67) times quantity times the FX factor to the long or short total
                        // instead of their value. A NaN rate is skipped.
                        double bondAdj = 0.0;
                        if (TradePricer.alternateMode && (planType == 70 || planType == 89)) {
                            double rateValue = order.getValue(39);
                            if (rateValue == 0.0 && (planType == 70 || planType == 89)) {
                                rateValue = order.getValue(67);
                            }
                            if (rateValue != 0.0 && rateValue == rateValue) {
                                bondAdj = (rateValue < 0.0 ? -rateValue : rateValue) * (adjustedRenewal * mtgeY) * sign;
                                accruedSum += bondAdj;
                                if (premFlag) {
                                    shortValue += bondAdj;
                                } else {
                                    longValue += bondAdj;
                                }
                            }
                        } else if (!TradePricer.alternateMode || planType != 67 && planType != 80) {
                            // Other positions add their signed FX-converted value to the long or
                            // short total, except options in alternateMode.
                            if (premFlag) {
                                shortValue += sign * sv * mtgeY;
                            } else {
                                longValue += sign * sv * mtgeY;
                            }
                        }

                        order.setNumber(70, bondAdj);
                        // Codes 70, 86, 67 and 80 are totalled apart in the special sums. Both
                        // groups are then added together into stats 24 to 26.
                        if (planType != 70 && planType != 86 && planType != 67 && planType != 80) {
                            valueSum += sign * sv * mtgeY;
                            closeSum += sign * su * mtgeY;
                            unusedSum += sign * 0.0 * mtgeY;
                            baseSum += sign * ext * mtgeY;
                        } else {
                            specialValueSum += sign * sv * mtgeY;
                            specialCloseSum += sign * su * mtgeY;
                            specialBaseSum += sign * ext * mtgeY;
                        }

                        // alternateMode tracks realized and day gains against the cost value for
                        // the four listed codes.
                        if (TradePricer.alternateMode) {
                            if (planType == 70 || planType == 89 || planType == 67 || planType == 80) {
                                realizedSum += (su - ext) * (premFlag ? -1 : 1);
                                dayGain += (sv - ext) * (premFlag ? -1 : 1);
                            }
                        } else if (planType == 70) {
                            // Outside state codes 2 and 3, a code 70 day gain counts only strictly
                            // between windowStartHour and windowEndHour, on the day that engine
                            // state 4 holds.
                            if (renewPlan > 1 && renewPlan < 4) {
                                dayGain += (sv - su) * (premFlag ? -1 : 1);
                            } else {
                                this.calendar.setTimeInMillis(Config.now());
                                if (this.calendar.get(11) > TradePricer.windowStartHour
                                        && this.calendar.get(11) < TradePricer.windowEndHour
                                        && this.lookupValue(4) == (this.calendar.get(1) * 100
                                                + (this.calendar.get(2) + 1)) * 100 + this.calendar.get(5)) {
                                    dayGain += (sv - su) * (premFlag ? -1 : 1);
                                }
                            }
                        }
                    }
                }
            }
        } else {
            closeSum = 0.0;
            valueSum = 0.0;
            specialBaseSum = 0.0;
            specialCloseSum = 0.0;
            specialValueSum = 0.0;
            longValue = 0.0;
            shortValue = 0.0;
            accruedSum = 0.0;
            realizedSum = 0.0;
            baseSum = 0.0;
        }

        // Slots 52 and 53 receive the long and short totals. Slots 24 to 26 combine the ordinary
        // and special sums.
        stats[54] = specialBaseSum;
        stats[55] = specialCloseSum;
        stats[56] = specialValueSum;
        stats[57] = accruedSum;
        stats[58] = realizedSum;
        stats[24] = baseSum + specialBaseSum;
        stats[25] = closeSum + specialCloseSum;
        stats[26] = valueSum + specialValueSum;
        stats[52] = longValue;
        stats[53] = shortValue;
    }

    /**
     * The main aggregation pass. It refreshes records, rebuilds positions from trade rows through
     * compute, prices trade-row fees, marks positions and their margin, applies concentration
     * limits and tiered charges, reserves margin for pending buys, and writes totals into stats.
     * It then calls computeValue for stats[31]. flagMode 1 and 2 drop the fees of rows whose text
     * slot 3 is, or is not, "wr". tracked lets code 70 day gains count at any time.
     */
    @Override
    public void collectRange(MetricSource source, ObjectArrayList orders, ObjectArrayList filter,
            ObjectArrayList factors, double[] stats, int flagMode, boolean tracked) {

        double accruedSum = 0.0;
        double realizedSum = 0.0;
        double longValue = 0.0;
        double fallbackValue = 0.0;

        Engine engine = Config.engine;
        boolean hasSession;
        int renewPlan;
        if (engine != null && Engine.stateProvider != null) {
            renewPlan = engine.getStateCode(Config.rootSecType);
            hasSession = true;
        } else {
            hasSession = false;
            renewPlan = 0;
        }

        int planMode = (int) stats[0];
        // isTwoMode turns on the concentration limits. It uses the same condition as schedMode in
        // computeValue.
        boolean isTwoMode = planMode == 1 || planMode == 0 && TradePricer.useDiscount;
        boolean marginMode = planMode == 2;

        boolean active = source.isActive();

        if (!active) {
            for (int step = 0; step < 3; step++) {
                ObjectArrayList target;
                if (step == 0)
                    target = orders;
                else if (step == 1)
                    target = filter;
                else
                    target = factors;

                if (target == null)
                    continue;
                for (int idx2 = target.size() - 1; idx2 >= 0; idx2--) {
                    Order pack = (Order) target.get(idx2);
                    if (pack == null)
                        continue;

                    // A trade row on side 1 or 2 gets in slot 20 its own quantity plus that of the
                    // nearest earlier row with the same parent (slot 9) and side, but only when it
                    // is the last such row; otherwise it gets 0. Example: rows of 100 and then 50
                    // give 150 for the second and 0 for the first. computeSettlement reads slot
                    // 20.
                    if (step == 2) {
                        int amtX = 0;
                        double metricY = pack.getValue(9);
                        int seg = pack.getInt(2);
                        if (seg == 1 || seg == 2) {
                            for (int idx = target.size() - 1; idx >= 0; idx--) {
                                if (idx == idx2) {
                                    amtX = (int) (amtX + pack.getValue(5));
                                } else {
                                    Order cmp = (Order) target.get(idx);
                                    if (cmp.getValue(9) == metricY && seg == cmp.getInt(2)) {
                                        if (idx <= idx2)
                                            amtX = (int) (amtX + cmp.getValue(5));
                                        break;
                                    }
                                }
                            }
                        }
                        pack.setNumber(20, (double) amtX);
                    }
                    this.update(source, pack);
                }
            }
        }

        // compute must run before the marking loop, because it rewrites the quantity and cost
        // slots (5, 6, 7, 21, 22) that the loop reads.
        if (orders != null && factors != null) {
            int count = orders.size();
            for (int i = 0; i < count; i++) {
                this.compute(source, (Order) orders.get(i), factors, stats);
            }
        }

        double longCost;
        double shortCost;
        if (factors != null) {
            int count = factors.size();
            longCost = 0.0;
            shortCost = 0.0;
            for (int i = 0; i < count; i++) {
                Order row = (Order) factors.get(i);
                int planType = (int) row.getValue(43);
                isExcludedCode(planType);
                // A trade row is skipped when its parent3 has slot 62 equal to 1, when its slot 15
                // is 10, or when it has code 70 or 89.
                if ((row.parent3 == null || row.parent3.getValue(62) != 1.0) && row.getValue(15) != 10.0
                        && planType != 70 && planType != 89) {
                    int seg = row.getInt(2);
                    // Segments 144, 160, 112 and 128 carry account figures in slot 6. They fill
                    // stats[7], stats[9], cash in stats[2] (only when the source is inactive) and
                    // stats[3].
                    if (seg == 144) {
                        stats[7] = row.getValue(6);
                    } else if (seg == 160) {
                        stats[9] = row.getValue(6);
                    } else if (seg == 112) {
                        if (!active && stats[2] != row.getValue(6)) {
                            stats[2] = row.getValue(6);
                        }
                    } else if (seg == 128) {
                        stats[3] = row.getValue(6);
                    }

                    // Each trade row on side 1 or 2 adds its settlement amount to the short or
                    // long cost.
                    if (seg == 1 || seg == 2) {
                        double zval = computeSettlement(source, row, false, true, stats, null, null,
                                TradePricer.alternateMode, 0.0, 0.0);
                        if (flagMode == 2 && !"wr".equals(row.getText(3))) {
                            zval = 0.0;
                        } else if (flagMode == 1 && "wr".equals(row.getText(3))) {
                            zval = 0.0;
                        }
                        if (seg == 2)
                            shortCost = zval + shortCost;
                        else
                            longCost = zval + longCost;
                    }
                }
            }
        } else {
            longCost = 0.0;
            shortCost = 0.0;
        }

        int mode = (int) stats[4];
        boolean isLicensed = isValid(stats);
        long now = Config.now();
        boolean isPaired = TradePricer.licenseStatus != null;

        if (orders != null) {
            int counted = 0;
            double specialBaseSum = 0.0;
            double specialCloseSum = 0.0;
            double specialValueSum = 0.0;
            double accruedCost = 0.0;
            double optionValueSum = 0.0;
            double fundingCost = 0.0;
            double marginSum = 0.0;
            double closeSum = 0.0;
            double shortValue = 0.0;
            double valueSum = 0.0;
            double baseSum = 0.0;
            double dayGain = 0.0;
            double pendingSum = 0.0;

            // Orders are walked from the end. Pending amounts (slot 23) and accrued cost (slot 36)
            // are totalled for every order, whether or not it is marked.
            for (int impliedIdx = orders.size() - 1; impliedIdx >= 0; impliedIdx--) {
                Order order = (Order) orders.get(impliedIdx);
                double unit = order.getFactor(46);
                if (!hasSession) {
                    renewPlan = (int) source.valueAt(order, 30);
                }
                int planType = (int) order.getValue(43);
                boolean excluded = isExcludedCode(planType);
                double pending = order.getValue(23);
                if (pending != 0.0) {
                    pendingSum = pending + pendingSum;
                }
                accruedCost += order.getValue(36);
                // A code 70 day gain from slot 34 counts for state codes 2 and 3, when tracked is
                // set, or in alternateMode. Otherwise it counts only within the trading window on
                // the day engine state 4 holds.
                if (planType == 70) {
                    if (renewPlan > 1 && renewPlan < 4 || tracked || TradePricer.alternateMode) {
                        dayGain = order.getValue(34) + dayGain;
                    } else {
                        this.calendar.setTimeInMillis(Config.now());
                        if (this.calendar.get(11) > TradePricer.windowStartHour
                                && this.calendar.get(11) < TradePricer.windowEndHour
                                && this.lookupValue(4) == (this.calendar.get(1) * 100
                                        + (this.calendar.get(2) + 1)) * 100 + this.calendar.get(5)) {
                            dayGain = order.getValue(34) + dayGain;
                        }
                    }
                }
                double quantity = order.getValue(5);
                double marketPrice = source.valueAt(order, 3);
                double closePrice = source.valueAt(order, 4);
                double ratio = source.valueAt(order, 6);
                if (source.formatValue(order, 19) == null) {
                    order.getText(4);
                }
                boolean isShort = order.getInt(2) == 2;
                // The price source depends on the mode. Bid or ask by side (source slots 75, 76)
                // is used for the four listed codes, or for every code in alternateMode with state
                // 2. Slot 35 is used for states 1, 3 and 4 in alternateMode. The market price is
                // used otherwise, or when the pick is zero or NaN.
                double lastPrice = 0.0;
                if (TradePricer.alternateMode) {
                    if (planType != 70 && planType != 89) {
                        if (planType != 67 && planType != 80) {
                            if (renewPlan == 2) {
                                lastPrice = source.valueAt(order, isShort ? 75 : 76);
                            } else if (renewPlan == 1 || renewPlan == 3 || renewPlan == 4) {
                                lastPrice = source.valueAt(order, 35);
                            }
                        } else {
                            lastPrice = source.valueAt(order, isShort ? 75 : 76);
                            if (TradePricer.alternateMode) {
                                unit = 100.0;
                            }
                        }
                    } else {
                        lastPrice = source.valueAt(order, isShort ? 75 : 76);
                    }
                } else if (renewPlan == 2 && (planType == 70 || planType == 89 || planType == 67 || planType == 80)) {
                    lastPrice = source.valueAt(order, isShort ? 75 : 76);
                }
                if (lastPrice == 0.0 || lastPrice != lastPrice) {
                    lastPrice = marketPrice;
                }
                // After setEnabled(true) every order is priced at its close. When there is no
                // close and no last price, slot 10 supplies both.
                if (this.alternate) {
                    lastPrice = closePrice;
                }
                if (lastPrice == 0.0 && closePrice == 0.0) {
                    closePrice = order.getValue(10);
                    lastPrice = closePrice;
                }
                double expiryValue = source.valueAt(order, 7);
                long expiryCode = (long) expiryValue;
                int baseSide = source == order.refA ? 0 : 1;
                double baseMaxDiff;
                if (TradePricer.convertFx) {
                    baseMaxDiff = source.valueAt(order, baseSide + 33);
                } else {
                    baseMaxDiff = 1.0;
                }
                if (baseMaxDiff == 0.0)
                    baseMaxDiff = 1.0;

                double fxScore;
                if (order.getValue(baseSide + 52) == 1.0) {
                    fxScore = baseMaxDiff / order.getFactor(51);
                } else {
                    fxScore = 1.0 / (baseMaxDiff * order.getFactor(51));
                }

                boolean eligible = isNotSpecial(planType);
                double settlement;
                // Positions with a quantity compute value, close and base amounts. A zero-quantity
                // position only takes its close price as the settlement price.
                if (quantity != 0.0) {
                    double costPrice = order.getValue(12);
                    double closedQty = order.getValue(21);
                    if (costPrice == 0.0) {
                        costPrice = order.getValue(6);
                    }
                    if (closePrice == 0.0) {
                        closePrice = lastPrice;
                    }
                    if (lastPrice == 0.0) {
                        lastPrice = closePrice;
                    }
                    double basePrice = costPrice == 0.0 && planType != 87 ? closePrice : costPrice;
                    // A closed quantity blends slot 22 into the close price, as in collect.
                    // Example: 100 held and 40 closed for a total of 500 at close 10 give 11.
                    if (closedQty > 0.0) {
                        if (closedQty < quantity) {
                            closePrice = (closePrice * (quantity - closedQty) + order.getValue(22)) / quantity;
                        } else {
                            closePrice = order.getValue(22) / closedQty;
                        }
                    }
                    // The settlement price comes from source slot 29 and falls back to the last
                    // price. Prices at or below 1e-5 become zero, and only positions with a
                    // settlement price are marked.
                    settlement = source.valueAt(order, 29);
                    if (settlement == 0.0) {
                        settlement = lastPrice;
                    }
                    if (lastPrice <= 1e-05) {
                        lastPrice = 0.0;
                    }
                    if (settlement <= 1e-05) {
                        settlement = 0.0;
                    }
                    if (eligible && settlement != 0.0) {
                        double value = lastPrice * unit * quantity;
                        double closeValue = closePrice * unit * quantity;
                        double baseValue = basePrice * unit * quantity;
                        int sign = isShort ? -1 : 1;
                        double marked;
                        if (!TradePricer.alternateMode && (planType == 67 || planType == 80)) {
                            renewPlan = (int) source.valueAt(order, 30);
                            int expiry = (int) order.getValue(47);
                            Config.setCalendar(this.calendar, expiry);
                            long expiryTime = this.calendar.getTime().getTime() + TradePricer.windowStartHour * 3600000L;
                            double underlying = this.pickRate(source, order, mode, true, false, false, false);
                            double factor = order.getFactor(46);
                            double optionValue = this.calcInterest(source, order, 0.0, 5, 0, true, planType,
                                    source.valueAt(order, 6), underlying, expiryTime - now, factor, isShort);
                            // With state 2 or 3 and a previous rate, an option's last price is
                            // rebuilt from the rate change. Slot 27 keeps the value before the
                            // option adjustment, and the option's excess over it shifts the close,
                            // marked and base values.
                            if (underlying != 0.0 && optionValue != 0.0 && renewPlan > 1 && renewPlan < 4) {
                                double previous = this.pickRate(source, order, planType, false, true, true, false);
                                if (previous != 0.0) {
                                    lastPrice = (underlying - previous) * optionValue
                                            / ((isShort && quantity > 0.0 ? -quantity : quantity) * underlying * factor)
                                            + settlement;
                                    if (lastPrice != 0.0) {
                                        value = lastPrice * unit * quantity;
                                    }
                                }
                            }
                            order.setNumber(27, value);
                            closeValue = sign * (optionValue - value) + closeValue;
                            marked = value + sign * (optionValue - value);
                            optionValueSum += sign * value;
                            baseValue = sign * (optionValue - value) + baseValue;
                        } else {
                            marked = value;
                        }
                        if (lastPrice != 0.0) {
                            order.setNumber(10, lastPrice);
                        }
                        // Slots 24, 25 and 26 hold the FX-converted marked, base and close values,
                        // and slot 28 holds the FX factor.
                        order.setNumber(24, marked * fxScore);
                        order.setNumber(25, baseValue * fxScore);
                        order.setNumber(26, closeValue * fxScore);
                        order.setNumber(28, fxScore);
                        double accrued = 0.0;
                        // Accruals for codes 70 and 89 in alternateMode, and the long or short
                        // value otherwise, follow the same rules as in collect.
                        if (TradePricer.alternateMode && (planType == 70 || planType == 89)) {
                            double rateValue = order.getValue(39);
                            if (rateValue == 0.0 && (planType == 70 || planType == 89)) {
                                rateValue = order.getValue(67);
                            }
                            if (rateValue != 0.0 && rateValue == rateValue) {
                                accrued = (rateValue < 0.0 ? -rateValue : rateValue) * (quantity * fxScore) * sign;
                                accruedSum += accrued;
                                if (isShort) {
                                    shortValue += accrued;
                                } else {
                                    longValue += accrued;
                                }
                            }
                        } else if (!TradePricer.alternateMode || planType != 67 && planType != 80) {
                            if (isShort) {
                                shortValue = sign * marked * fxScore + shortValue;
                            } else {
                                longValue = sign * marked * fxScore + longValue;
                            }
                        }
                        order.setNumber(70, accrued);
                        // Codes 70, 86, 67 and 80 go into the special sums.
                        if (planType != 70 && planType != 86 && planType != 67 && planType != 80) {
                            valueSum += sign * marked * fxScore;
                            closeSum += sign * closeValue * fxScore;
                            baseSum += sign * baseValue * fxScore;
                        } else {
                            specialValueSum += sign * marked * fxScore;
                            specialCloseSum += sign * closeValue * fxScore;
                            specialBaseSum += sign * baseValue * fxScore;
                        }
                        // A short position's quantity is zeroed here, so it fails the margin test
                        // below and carries no margin.
                        if (isShort) {
                            quantity = 0.0;
                        }
                        if (TradePricer.alternateMode) {
                            if (planType == 70 || planType == 89 || planType == 67 || planType == 80) {
                                dayGain += (marked - baseValue) * (isShort ? -1 : 1);
                                realizedSum = (closeValue - baseValue) * (isShort ? -1 : 1) + realizedSum;
                            }
                        } else if (planType == 70) {
                            if (renewPlan > 1 && renewPlan < 4 || tracked) {
                                dayGain += (marked - closeValue) * (isShort ? -1 : 1);
                            } else {
                                this.calendar.setTimeInMillis(Config.now());
                                if (this.calendar.get(11) > TradePricer.windowStartHour
                                        && this.calendar.get(11) < TradePricer.windowEndHour
                                        && this.lookupValue(4) == (this.calendar.get(1) * 100
                                                + (this.calendar.get(2) + 1)) * 100 + this.calendar.get(5)) {
                                    dayGain += (marked - closeValue) * (isShort ? -1 : 1);
                                }
                            }
                        }
                    }
                } else {
                    settlement = closePrice;
                }
                // Only positions outside the five trade codes, with a positive last price times
                // quantity, carry margin.
                if (eligible && excluded && lastPrice * quantity > 0.0) {
                    // The last price is used unless useCostBasis is set or the mode is 8; in those
                    // cases the settlement price is used.
                    boolean useLast = !TradePricer.useCostBasis && mode != 8;
                    double refPrice = useLast ? lastPrice : settlement;
                    // full is the position value, or 0 in planMode 1 when the ratio from source
                    // slot 6 is not positive. margin is the value times the ratio. It is 0 for
                    // undated positions (source slot 7 zero) in mode 8 or with ignoreUndated.
                    double full = ratio <= 0.0 && planMode == 1 ? 0.0 : refPrice * unit * quantity * fxScore;
                    double margin = refPrice * unit * ratio * quantity * fxScore;
                    if (expiryValue == 0.0 && (mode == 8 || TradePricer.ignoreUndated)) {
                        margin = 0.0;
                    }
                    // Funding cost applies when the settlement price is positive but below the
                    // last price. It is the gap's share of the margin, scaled by max(1, |slot 13 /
                    // quantity|). Example: last 50, settle 40 and margin 1000 give 10*1000/50 =
                    // 200.
                    fundingCost = settlement > 0.0 && settlement < lastPrice && useLast
                            ? (lastPrice - settlement) * margin / lastPrice
                                    * Math.max(1.0, Math.abs(order.getValue(13) / quantity)) + fundingCost
                            : fundingCost;
                    // Long positions also lose margin on the quantity in slot 13 at the price gap.
                    if (!isShort && settlement > 0.0 && settlement < lastPrice && useLast) {
                        double held = order.getValue(13);
                        if (held > 0.0) {
                            margin -= held * ((lastPrice - settlement) * unit * ratio) * fxScore;
                        }
                    }
                    // counted is the number of positions with positive margin. Slot 17 holds the
                    // full value, slot 30 the margin, and slot 40 is cleared.
                    marginSum += margin;
                    counted = margin > 0.0 ? counted + 1 : counted;
                    order.setNumber(17, full);
                    order.setNumber(30, margin);
                    order.setNumber(40, 0.0);
                }
            }

            double deducted;
            double pooled;
            int minCount;
            if (isTwoMode) {
                boolean simConfigured = TradePricer.modeTwo;
                // These minimums are one lower than computeValue's, because counted does not
                // include a candidate.
                if (isLicensed) {
                    minCount = 2;
                } else if (planMode == 1) {
                    minCount = TradePricer.minCountPrimary - 1;
                } else {
                    minCount = TradePricer.minCountSecondary - 1;
                }
                boolean firstPass = true;
                double share = 0.0;
                // Paired mode pools the margins of non-side-2 group members (slot 19 equals
                // licenseStatus), marks them in slot 74, and counts the group as one position.
                // Example: three members with margin reduce counted by 2.
                if (isPaired) {
                    int matched = 0;
                    pooled = 0.0;
                    for (int idx = orders.size() - 1; idx >= 0; idx--) {
                        Order order = (Order) orders.get(idx);
                        int code = (int) order.getValue(43);
                        if (order.getInt(2) != 2) {
                            if (!isExcludedCode(code)) {
                                continue;
                            }
                            String norm = source.formatValue(order, 19);
                            if (norm != null && norm.equals(TradePricer.licenseStatus)) {
                                order.setNumber(74, 1.0);
                                double margin = order.getValue(30);
                                if (margin != 0.0) {
                                    pooled += margin;
                                    matched++;
                                }
                            }
                        }
                    }
                    if (matched > 1) {
                        counted -= matched - 1;
                    }
                } else {
                    pooled = 0.0;
                }
                double refShare = 0.0;
                deducted = 0.0;
                double weight = 1.0;
                // Runs the same limit test as computeValue's concentration pass over held
                // positions only. It writes the margin to slot 30 and the excess to slot 70;
                // outside modes 9 and 19 it also writes the free margin to slot 18 and the excess
                // to slot 40.
                for (int idx = orders.size() - 1; idx >= 0; idx--) {
                    Order order = (Order) orders.get(idx);
                    int code = (int) order.getValue(43);
                    if (order.getInt(2) == 2) {
                        continue;
                    }
                    if (!isExcludedCode(code)) {
                        continue;
                    }
                    double margin = order.getValue(30);
                    boolean draw;
                    // Outside simConfigured, the first group member reached (the highest index) is
                    // tested with the pooled margin. Later members receive share times their
                    // margin's fraction of the pool, where share is the group's excess.
                    if (isPaired && !simConfigured && order.getValue(74) == 1.0) {
                        if (!firstPass) {
                            if (pooled == 0.0) {
                                weight = 1.0;
                            } else {
                                weight = margin / pooled;
                            }
                            double part = share * weight;
                            order.setNumber(30, margin);
                            order.setNumber(70, part);
                            order.setNumber(18, margin - part);
                            continue;
                        }
                        weight = pooled == 0.0 ? 1.0 : margin / pooled;
                        draw = true;
                        firstPass = false;
                        margin = pooled;
                    } else {
                        draw = false;
                    }
                    if (simConfigured) {
                        refShare = order.getValue(17);
                    }
                    // Example: marginSum 10000 and margin 7000 give a limit of 3000 with two or
                    // fewer positions and 2000 with three or more, so the excess is 4000 or 5000.
                    double limit;
                    if (simConfigured) {
                        if (counted <= 2) {
                            limit = valueSum - refShare;
                        } else {
                            limit = 2.0 * (valueSum - refShare) / 3.0;
                        }
                    } else if (counted <= 2) {
                        limit = marginSum - margin;
                    } else {
                        limit = 2.0 * (marginSum - margin) / 3.0;
                    }
                    if (counted > 2) {
                        for (int k = orders.size() - 1; k >= 0; k--) {
                            if (k == idx) {
                                continue;
                            }
                            Order other = (Order) orders.get(k);
                            int otherCode = (int) other.getValue(43);
                            if (other.getInt(2) == 2) {
                                continue;
                            }
                            if (!isExcludedCode(otherCode)) {
                                continue;
                            }
                            double otherShare = 0.0;
                            double otherMargin = other.getValue(30);
                            if (simConfigured) {
                                otherShare = other.getValue(17);
                            }
                            // Group members are compared using the pooled margin, and a group
                            // member is not compared with its own group.
                            if (isPaired && !simConfigured && other.getValue(74) == 1.0) {
                                if (draw) {
                                    continue;
                                }
                                otherMargin = pooled;
                            }
                            double cap;
                            if (simConfigured) {
                                cap = Math.min(2.0 * (valueSum - otherShare) / 3.0, 2.0 * (valueSum - otherShare - refShare));
                            } else {
                                cap = Math.min(2.0 * (marginSum - otherMargin) / 3.0, (marginSum - otherMargin - margin) * 2.0);
                            }
                            if (limit > cap) {
                                limit = cap;
                            }
                        }
                    }
                    // In simConfigured mode the excess is measured on share values times the
                    // probability from source slot 6, and a group member's excess is taken out of
                    // the pool.
                    double excess;
                    if (simConfigured) {
                        if (refShare > limit) {
                            excess = source.valueAt(order, 6) * (refShare - limit);
                            if (order.getValue(74) == 1.0) {
                                pooled -= excess;
                            }
                        } else {
                            excess = 0.0;
                        }
                    } else if (margin > limit) {
                        excess = margin - limit;
                    } else {
                        excess = 0.0;
                    }
                    if (excess != 0.0) {
                        deducted += excess;
                    }
                    if (draw) {
                        order.setNumber(30, margin * weight);
                        order.setNumber(70, excess * weight);
                        share = excess;
                    } else {
                        order.setNumber(30, margin);
                        order.setNumber(70, excess);
                    }
                    if (mode != 9 && mode != 19) {
                        if (order.getInt(2) != 2) {
                            order.setNumber(18, draw ? (margin - excess) * weight : margin - excess);
                        }
                        order.setNumber(40, excess);
                    }
                }
                // In simConfigured paired mode, the group's pool is tested once against the margin
                // left after deductions. That excess is then spread over the members by their free
                // margin.
                if (simConfigured && isPaired) {
                    for (int idx = orders.size() - 1; idx >= 0; idx--) {
                        Order order = (Order) orders.get(idx);
                        int code = (int) order.getValue(43);
                        if (order.getInt(2) == 2) {
                            continue;
                        }
                        if (!isExcludedCode(code)) {
                            continue;
                        }
                        double free = order.getValue(30) - order.getValue(70);
                        if (order.getValue(74) != 1.0) {
                            continue;
                        }
                        if (firstPass) {
                            double limit;
                            if (counted <= 2) {
                                limit = marginSum - deducted - pooled;
                            } else {
                                limit = 2.0 * (marginSum - deducted - pooled) / 3.0;
                            }
                            if (pooled > limit) {
                                share = pooled - limit;
                            } else {
                                share = 0.0;
                            }
                            deducted += share;
                            firstPass = false;
                        }
                        double part;
                        if (pooled == 0.0) {
                            part = 1.0;
                        } else {
                            part = free / pooled;
                        }
                        double used = order.getValue(70);
                        order.setNumber(70, share * part + used);
                        order.setNumber(18, order.getValue(30) - used - part * share);
                    }
                }
                // Applies tiered charges as in computeValue, accumulating in slot 70. Mode 9
                // charges the unused margin against the pool after deductions; mode 19 charges the
                // full margin against the whole pool. Slot 40 is rewritten for every order, and
                // slot 18 for orders not on side 2.
                if (mode == 9 || mode == 19) {
                    double twoThirds = 2.0 * (marginSum - deducted) / 3.0;
                    for (int idx = orders.size() - 1; idx >= 0; idx--) {
                        Order order = (Order) orders.get(idx);
                        long tierCode = (long) source.valueAt(order, 7);
                        double held = order.getValue(30);
                        double used = order.getValue(70);
                        if (mode == 9 || mode == 19) {
                            double base = marginSum - deducted;
                            double accrued = 0.0;
                            double remaining = held - used;
                            double prior;
                            if (mode == 19) {
                                prior = 0.0;
                                remaining = held;
                                base = marginSum;
                            } else {
                                prior = used;
                            }
                            if (base == 0.0) {
                                base = valueSum;
                            }
                            long divisor = 100000000L;
                            double factor = 1.0;
                            if (remaining > 0.0) {
                                factor = 1.0;
                                accrued = 0.0;
                                // two digits of the expiry code per tier
                                for (int tier = 0; tier < 5; tier++) {
                                    factor = tierCode / divisor % 100L / 100.0;
                                    if (factor >= 0.989) {
                                        factor = 1.0;
                                    }
                                    accrued += (1.0 - factor) * base * TradePricer.tierWeights[tier];
                                    remaining -= TradePricer.tierWeights[tier] * base;
                                    if (remaining < 0.0) {
                                        break;
                                    }
                                    divisor /= 100L;
                                }
                            }
                            if (mode == 19) {
                                used = (1.0 - factor) * held;
                            } else {
                                used = remaining * (1.0 - factor) + prior + accrued;
                            }
                            if (used > held) {
                                used = held;
                            }
                            // A charge below what was already used keeps the used amount.
                            if (used > prior) {
                                deducted = used - prior + deducted;
                            } else {
                                used = prior;
                            }
                        }
                        if (order.getInt(2) != 2) {
                            order.setNumber(18, held - used);
                        }
                        order.setNumber(40, used);
                    }
                }
                // Below the minimum count, no margin and no deduction are reported.
                if (counted < minCount) {
                    deducted = 0.0;
                    marginSum = 0.0;
                }
            } else {
                deducted = 0.0;
                minCount = -1;
                pooled = 0.0;
            }

            double optionAdjust;
            double premiumDeduction;
            double premiumSum;
            double licensedPremium;
            // Every held order gets slot 71 = -0.01 as an unprocessed marker and a cleared slot
            // 72. The pending loop handles each held position once, while it still carries the
            // marker.
            if (filter != null) {
                for (int idx = orders.size() - 1; idx >= 0; idx--) {
                    Order order = (Order) orders.get(idx);
                    order.setNumber(71, -0.01);
                    order.setNumber(72, 0.0);
                }
                optionAdjust = 0.0;
                premiumDeduction = 0.0;
                premiumSum = 0.0;
                licensedPremium = 0.0;
                for (int idx = filter.size() - 1; idx >= 0; idx--) {
                    Order pending = (Order) filter.get(idx);
                    // A pending row is skipped when slot 62 is 1 or slot 16 is 10, or when its
                    // open quantity is not positive or its side is not 1 or 2.
                    if (pending == null || pending.getValue(62) == 1.0) {
                        continue;
                    }
                    if (pending.getValue(16) == 10.0) {
                        continue;
                    }
                    int code = pending.getInt(43);
                    boolean excluded = isExcludedCode(code);
                    int seg = pending.getInt(2);
                    boolean isBuy = seg == 1;
                    if (!(!(pending.getValue(28) <= 0.0) && (seg == 1 || seg == 2))) {
                        continue;
                    }
                    // Sells with a code outside the five are skipped. Unless includeAll is set, so
                    // are rows with a non-zero slot 12 whose slot 24 is 80.
                    if (excluded && !isBuy) {
                        continue;
                    }
                    if (!(TradePricer.includeAll || pending.getValue(12) == 0.0 || 80 != pending.getInt(24))) {
                        continue;
                    }
                    // Buys outside margin mode, and buys with code 67 or 80 in margin mode, add
                    // their positive evaluate value, in the source's currency, to premiumSum.
                    if (isBuy && (planMode != 2 || code == 80 || code == 67)) {
                        pending.getFactor(46);
                        int baseSide = source == pending.refA ? 0 : 1;
                        double fxWeight;
                        if (TradePricer.convertFx) {
                            fxWeight = source.valueAt(pending, baseSide + 33);
                        } else {
                            fxWeight = 1.0;
                        }
                        if (fxWeight == 0.0) {
                            fxWeight = 1.0;
                        }
                        double fxFactor;
                        if (pending.getValue(baseSide + 52) == 1.0) {
                            fxFactor = fxWeight / pending.getFactor(51);
                        } else {
                            fxFactor = 1.0 / (fxWeight * pending.getFactor(51));
                        }
                        double net = Math.max(0.0, evaluate(source, pending, false, null, stats, filter));
                        premiumSum += net * fxFactor;
                        // In planMode 1 with positive exposure, a buy outside the five codes
                        // reserves margin on its held position (same slot 3 and symbol).
                        if (planMode == 1 && stats[5] > 0.0 && isExcludedCode(code)) {
                            int pendingSeg = (int) pending.getValue(3);
                            String sym = pending.getText(4);
                            double unit = pending.getFactor(46);
                            double ratio = source.valueAt(pending, 6);
                            double unfunded = net * (1.0 - ratio);
                            double used = 0.0;
                            if (isPaired) {
                                String norm = source.formatValue(pending, 19);
                                pending.setNumber(74, (double) (norm != null && norm.equals(TradePricer.licenseStatus) ? 1 : 0));
                            }
                            Order held = null;
                            boolean hasQty = false;
                            double margin = 0.0;
                            for (int k = orders.size() - 1; k >= 0; k--) {
                                Order candidate = (Order) orders.get(k);
                                if (pendingSeg != candidate.getValue(3) || !sym.equals(candidate.getText(4))) {
                                    continue;
                                }
                                held = candidate;
                                margin = candidate.getValue(30);
                                used = candidate.getValue(70);
                                hasQty = candidate.getValue(5) != 0.0;
                                break;
                            }
                            if (held != null && held.getValue(71) == -0.01) {
                                double extra = 0.0;
                                source.formatValue(held, 19);
                                boolean drawn = held.getValue(74) == 1.0;
                                double addition = 0.0;
                                // addition sums the margin of every matching pending buy: slot 29
                                // times unit, FX factor and ratio.
                                for (int k = filter.size() - 1; k >= 0; k--) {
                                    Order other = (Order) filter.get(k);
                                    if (pendingSeg == other.getValue(3) && sym.equals(other.getText(4))
                                            && other.getValue(28) > 0.0 && other.getInt(2) == 1) {
                                        addition = other.getValue(29) * unit * fxFactor * ratio + addition;
                                        if (drawn) {
                                            licensedPremium += addition;
                                        }
                                    }
                                }
                                // The held margin plus addition is limited as in the concentration
                                // pass. extra is the excess less what slot 70 already charged. The
                                // count threshold is 2 when the position holds quantity and 1
                                // otherwise.
                                double limit;
                                if (counted <= (hasQty ? 2 : 1)) {
                                    limit = marginSum - margin;
                                } else {
                                    limit = 2.0 * (marginSum - margin) / 3.0;
                                }
                                if (margin + addition > limit) {
                                    extra = margin + addition - limit - used;
                                    if (drawn) {
                                        licensedPremium -= extra;
                                    }
                                }
                                if (mode == 9 || mode == 19 || drawn) {
                                    long tierCode = (long) source.valueAt(held, 7);
                                    if (mode != 9 && mode != 19) {
                                        // For a group member outside modes 9 and 19, when the pool
                                        // plus pending exceeds the limit, the excess is reworked.
                                        // The group's own excess share is removed, and the
                                        // pool-plus-pending excess, scaled by this position's
                                        // part, is added.
                                        if (drawn && pooled + licensedPremium > limit) {
                                            extra = (pooled > limit ? extra - (pooled - limit) * (margin / pooled) : extra)
                                                    + (pooled + licensedPremium - limit)
                                                    * ((margin + addition) / (pooled + licensedPremium));
                                        }
                                    } else {
                                        // Modes 9 and 19 apply the tier charges to the margin plus
                                        // addition.
                                        double base = marginSum - deducted;
                                        double accrued = 0.0;
                                        double remaining = margin - used + addition - extra;
                                        if (mode == 19) {
                                            remaining = margin + addition;
                                            used = 0.0;
                                            base = marginSum;
                                        }
                                        if (base == 0.0) {
                                            base = valueSum;
                                        }
                                        long divisor = 100000000L;
                                        double factor = 1.0;
                                        if (remaining > 0.0) {
                                            factor = 1.0;
                                            accrued = 0.0;
                                            for (int tier = 0; tier < 5; tier++) {
                                                factor = tierCode / divisor % 100L / 100.0;
                                                if (factor >= 0.989) {
                                                    factor = 1.0;
                                                }
                                                accrued += (1.0 - factor) * base * TradePricer.tierWeights[tier];
                                                remaining -= TradePricer.tierWeights[tier] * base;
                                                if (remaining < 0.0) {
                                                    break;
                                                }
                                                divisor /= 100L;
                                            }
                                        }
                                        double charge;
                                        if (mode == 19) {
                                            charge = (1.0 - factor) * (margin + addition);
                                        } else {
                                            charge = remaining * (1.0 - factor) + used + extra + accrued;
                                        }
                                        if (charge > margin + addition) {
                                            charge = margin + addition;
                                        }
                                        // A tier charge larger than what was used plus extra
                                        // raises both deducted and extra.
                                        if (charge > used + extra) {
                                            deducted = charge - used - extra + deducted;
                                            extra = charge - used;
                                        }
                                    }
                                }
                                // Slots 71 and 72 receive the pending margin and the extra charge,
                                // which also clears the marker.
                                held.setNumber(71, addition);
                                held.setNumber(72, extra);
                                premiumDeduction += extra;
                                optionAdjust += addition;
                            }
                        }
                        continue;
                    }
                    // Code 70 rows not handled above add their absolute open fee.
                    if (code == 70) {
                        premiumSum += Math.abs(computeSettlement(source, pending, true, false, stats, filter, null, false,
                                0.0, 0.0));
                    }
                }
            } else {
                optionAdjust = 0.0;
                premiumDeduction = 0.0;
                licensedPremium = 0.0;
                premiumSum = 0.0;
            }

            double cash = stats[2];
            // Margin mode leaves stats[3] out of the available funds.
            double available = (marginMode ? 0.0 : stats[3]) + cash;
            stats[59] = pooled;
            stats[60] = licensedPremium;
            stats[54] = specialBaseSum;
            stats[55] = specialCloseSum;
            stats[56] = specialValueSum;
            stats[57] = accruedSum;
            stats[58] = realizedSum;
            stats[24] = baseSum + specialBaseSum;
            stats[25] = closeSum + specialCloseSum;
            stats[26] = valueSum + specialValueSum;
            stats[28] = shortCost;
            stats[29] = longCost + accruedCost;
            stats[52] = longValue;
            stats[53] = shortValue;
            // stats[37] adds the non-negative net funds to the value of ordinary positions.
            // stats[38] keeps the net funds as they are.
            stats[37] = Math.max(0.0, available + shortCost - longCost) + valueSum;
            stats[38] = available + shortCost - longCost;
            stats[39] = pendingSum;
            stats[40] = dayGain;
            stats[42] = optionValueSum;
            stats[35] = 0.0;
            stats[36] = counted;
            if (marginMode) {
                // The minimum is computed without and then with pending orders. stats[43] holds
                // the non-positive change caused by the pending orders.
                double requirement = computeMinimum(source, orders, null, null, null, stats);
                double withPending = computeMinimum(source, orders, null, filter, null, stats);
                double pendingDelta = stats[43] = Math.min(0.0, withPending - requirement);
                double strk = Math.max(stats[14], 1.0);
                stats[27] = requirement;
                // A positive requirement is capped by capRatio times (cash plus short cost minus
                // long cost plus day gain), as in computeBaseValue.
                if (requirement > 0.0) {
                    requirement = Math.max(0.0, TradePricer.capRatio == 0.0 ? requirement
                            : Math.min(requirement,
                                    Math.max(0.0, TradePricer.capRatio * (stats[2] + stats[28] - stats[29] + dayGain))));
                }
                // Both arms equal -(strk - 1) * |requirement|. Example: strk 1.5 and requirement
                // 200 give -100.
                stats[41] = requirement < 0.0 ? (strk - 1.0) * requirement : -requirement * (strk - 1.0);
                stats[34] = withPending;
                // Margin mode charges the pending change and the premiums to stats[30].
                stats[30] = Math.min(0.0, pendingDelta) - premiumSum;
            } else {
                // Outside margin mode, stats[27] gets the net margin unless counted equals
                // minCount. With isTwoMode off, minCount is -1, which counted never equals. The
                // following slots record the margin total, deductions, pending margin, premiums,
                // funding cost and pending extra.
                stats[27] = counted == minCount ? 0.0 : marginSum - deducted;
                stats[34] = marginSum;
                stats[49] = deducted;
                stats[32] = optionAdjust;
                stats[30] = -premiumSum;
                stats[44] = fundingCost;
                stats[41] = Math.max(0.0, premiumDeduction);
                stats[46] = 0.0;
                stats[45] = 0.0 == 0.0 ? marginSum : fallbackValue;
            }
        }

        // computeValue must come last, because it reads the slots filled above. Its result goes
        // into stats[31].
        stats[51] = getValue(source);
        stats[31] = computeValue(source, orders, null, null, null, stats, false);
    }

    /**
     * Links an order record to its portfolio, instrument, root, legs and FX rate, and fills the
     * code, unit and contract slots. Each link is looked up only while it is null, and each FX
     * side only until its flag in slot 55 or 56 is 1. It does nothing without an engine.
     */
    @Override
    public void update(MetricSource source, Order record) {
        Engine engine = Config.engine;
        if (record == null || engine == null)
            return;

        // A source that is not ready is taken as the owning Portfolio. Otherwise the engine item
        // of type 9 named by text slot 0 is used.
        if (record.refA == null) {
            if (!source.isReady()) {
                record.refA = (Portfolio) source;
            } else {
                record.refA = engine.getItem(9, record.getText(0));
            }
        }

        GlyphRun instr = record.sibling;
        if (instr == null) {
            instr = engine.getItem((int) record.getValue(3), record.getText(4));
            record.sibling = instr;
        }
        int secType = (int) record.getValue(3);

        int mode = (int) record.getValue(43);
        // The code and unit are derived only when slot 43 or 46 is zero, starting from the
        // instrument's kind.
        if (mode == 0 || record.getValue(46) == 0.0) {
            Instrument instrObj = (Instrument) instr;
            mode = instrObj == null ? 0 : instrObj.getKind();

            // In alternateMode, code 70 copies the unit, rate and cost from instrument stats 10,
            // 16 and 17, but only when the unit is neither NaN nor zero.
            if (TradePricer.alternateMode) {
                if (instrObj != null && mode == 70) {
                    double carry = instrObj == null ? 0.0 : instrObj.stats[10];
                    if (carry == carry && carry != 0.0) {
                        record.setNumber(46, carry);
                        record.setNumber(67, instrObj.stats[16]);
                        record.setNumber(49, instrObj.stats[17]);
                    }
                }
            } else if (!isTradeCode(mode) && 4 != secType) {
                // Codes 66 and 71 take their unit from the instrument's value (0, 5) divided by
                // 100. Codes 83, 73, 82 and 87 take 1.
                if (mode != 66 && mode != 71) {
                    if (mode == 83 || mode == 73 || mode == 82 || mode == 87) {
                        record.setNumber(46, 1.0);
                    }
                } else {
                    record.setNumber(46, (instrObj == null ? 0.0 : instrObj.getValueAt(0, 5)) / 100.0);
                }
            } else {
                // Tradable codes and security type 4 parse the symbol. The part before
                // Config.findSeparator is the root, extended by _X or _Y according to the suffix;
                // it is stored in text slot 45 and used to look up refC. An empty symbol makes
                // update return here, before the link and FX steps.
                String sym = record.getText(4);
                if (sym == null || sym.length() == 0)
                    return;

                int offset = Config.findSeparator(sym);
                int length = sym.length();
                String base;
                if (offset > 0 && offset < sym.length())
                    base = sym.substring(0, offset);
                else
                    base = sym;

                if (record.refC == null)
                    record.refC = engine.getItem(Config.rootSecType, base);

                int suffix;
                if (Config.hasXSuffix(sym)) {
                    suffix = 1;
                } else if (Config.hasYSuffix(sym)) {
                    suffix = 2;
                } else {
                    suffix = 0;
                }
                if (suffix > 0)
                    base = base + (suffix == 1 ? "_X" : "_Y");

                record.setSegment(45, base);
                double strike = instrObj == null ? 0.0 : instrObj.strike();
                // The letter from Config.suffixLetter picks the form. For 'P' or 'C', the strike
                // comes from the symbol if missing, and the leg name is the first offset + 4
                // characters followed by X or Y. For 'T', the leg name drops the last character
                // and its instrument becomes the sibling.
                char kind = Config.suffixLetter(sym, offset, length);
                if (kind != 'P' && kind != 'C') {
                    if (kind == 'T' && sym.length() > 1) {
                        record.setSegment(44, sym.substring(0, sym.length() - 1));
                        record.sibling = engine.getItem(secType, record.getText(44));
                        instrObj = (Instrument) record.sibling;
                    }
                } else {
                    if (strike == 0.0)
                        strike = Config.strikeOf(sym, offset, length);
                    // offset is moved forward for the leg name and moved back before
                    // Config.expiryOf reads it.
                    offset += 4;
                    base = passThrough(offset > 0 && offset < sym.length() ? sym.substring(0, offset) : sym);
                    if (suffix > 0) {
                        base = base + (suffix == 1 ? "X" : "Y");
                    }
                    record.setSegment(44, base);
                    offset -= 4;
                }
                double expiry = instrObj == null ? 0.0 : instrObj.expiry();
                record.setNumber(47, expiry == 0.0 ? Config.expiryOf(sym, offset, length, true) : expiry);
                record.setNumber(48, strike);

                if (instrObj == null && base != null) {
                    instrObj = (Instrument) engine.getItem(secType, base);
                }
                // The unit is 1 for kind 'V' and otherwise the instrument's value (0, 1). When no
                // instrument was found, the instrument is looked up by leg name.
                record.setNumber(46, kind == 'V' ? 1.0 : instrObj == null ? 0.0 : instrObj.getValueAt(0, 1));
                mode = kind;
            }
            // A non-zero derived code is stored in slot 43; in the symbol branch it is the
            // letter's value. Later calls skip derivation once slot 46 is also non-zero.
            if (mode != 0) {
                record.setNumber(43, (double) mode);
            }
        }
        // refB comes from the instrument's parts 1 and 2. refC and refD come from text slots 45
        // and 44.
        if (secType == 4 || isTradeCode(mode)) {
            Instrument swap = (Instrument) record.sibling;
            if (record.refB == null && swap != null) {
                record.refB = engine.getItem(Engine.internName(swap.getPart(1)), swap.getPart(2));
            }
            if (record.refC == null)
                record.refC = engine.getItem(Config.rootSecType, record.getText(45));
            if (record.refD == null)
                record.refD = engine.getItem(secType, record.getText(44));
        }
        // FX linking runs per side. The currency is refB's period name, else the instrument's, and
        // it is stored in text slot 54.
        if (TradePricer.convertFx) {
            boolean ownSide = source == record.refA;
            if (record.getValue(ownSide ? 55 : 56) != 1.0) {
                String currency1 = null;
                if (record.refB != null)
                    currency1 = ((Instrument) record.refB).getPeriodName();
                if (currency1 == null) {
                    Instrument instr1 = (Instrument) record.sibling;
                    if (instr1 != null) {
                        currency1 = instr1.getPeriodName();
                    }
                }
                if (currency1 != null) {
                    String curr2 = source.symbol();
                    // GBX prices get a factor of 100 in slot 51 and are converted as GBP.
                    boolean alt = "GBX".equals(currency1);
                    record.setSegment(54, currency1);
                    record.setNumber(51, alt ? 100.0 : 1.0);
                    if (alt)
                        currency1 = "GBP";
                    boolean flag = true;
                    if (!currency1.equals(curr2)) {
                        Instrument fxRate = (Instrument) source.lookup(currency1, curr2);
                        double direct = fxRate == null ? 0.0 : fxRate.lastPrice();
                        boolean inverse;
                        // The direct pair is preferred. Using the reverse pair sets the inverse
                        // flag in slot 52 or 53, which later divides instead of multiplying in
                        // hitScore and fxScore. NaN or zero prices count as missing.
                        if (direct == direct && direct != 0.0) {
                            inverse = false;
                        } else {
                            fxRate = (Instrument) source.lookup(curr2, currency1);
                            double reverse = fxRate == null ? 0.0 : fxRate.lastPrice();
                            if (reverse == reverse && reverse != 0.0) {
                                inverse = true;
                            } else {
                                fxRate = null;
                                inverse = false;
                            }
                        }
                        if (fxRate != null) {
                            if (ownSide) {
                                record.refE = fxRate;
                            } else {
                                record.refF = fxRate;
                            }
                            record.setNumber(ownSide ? 52 : 53, inverse ? 1.0 : 0.0);
                            flag = true;
                        } else {
                            // When no rate is found, the side flag stays unset, so the lookup is
                            // retried on the next call. When the currencies match, the flag is set
                            // with no rate link.
                            flag = false;
                        }
                    }
                    if (flag) {
                        record.setNumber(ownSide ? 55 : 56, 1.0);
                    }
                }
            }
        }
    }

    /**
     * Replays amendment and cancel rows onto a parent order. Later rows whose slot 9 equals the
     * parent's uid update its current quantity, price and trigger (slots 31 to 33), its open
     * quantity and amount (28, 29) and its state code (24). Rows already applied are skipped by
     * means of slot 38.
     */
    @Override
    public void apply(MetricSource source, Order pack, ObjectArrayList orders, int offset,
            double maxNotional) {

        double volume = pack.getValue(5);
        double price = pack.getValue(6);
        double trigger = pack.getValue(11);
        double remainder = pack.getValue(20);
        double status = pack.getValue(15);
        double mtm = pack.getValue(7);
        int segSide = pack.getInt(2);

        // A missing or NaN amount is rebuilt as the market price in source slot 3 times the
        // quantity.
        if (mtm == 0.0 || mtm != mtm) {
            if (pack.sibling == null) {
                Engine engine = Config.engine;
                if (engine != null) {
                    pack.sibling = engine.getItem((int) pack.getValue(3), pack.getText(4));
                }
            }
            mtm = source.valueAt(pack, 3) * volume;
        }

        // On the first call, while slot 34 is still zero, the original price, quantity and trigger
        // are saved and the whole order is opened.
        if (pack.getValue(34) == 0.0) {
            pack.setNumber(35, price);
            pack.setNumber(34, volume);
            pack.setNumber(36, trigger);
            pack.setNumber(28, volume);
            pack.setNumber(29, mtm);
        }

        if (segSide == 1 || segSide == 2) {
            double latest = pack.getValue(39);
            double volCarry = pack.getValue(25);
            double volCarry1 = pack.getValue(14);
            String currency = null;
            boolean replaced = false;
            int planType = pack.getInt(24);
            // States 114 and 82 start the order as a group match.
            boolean isGroupMatch = 114 == planType || 82 == planType;
            String isin = pack.getText(19);
            double maxSeen = 0.0;
            double offsetSum = pack.getValue(38);
            double curQty = volume;
            double origQty = volume;
            double curTrigger = trigger;
            double lastModTrigger = 0.0;
            double origPrice = price;
            double curAmount = mtm;

            for (int idx = offset + 1; idx < orders.size(); idx++) {
                Order obj = (Order) orders.get(idx);
                if (pack.uid != obj.getValue(9)) {
                    continue;
                }
                // Rows whose positive slot 38 does not exceed the parent's slot 38 are skipped.
                // maxSeen records the highest value seen, capped by maxNotional.
                double seen = obj.getValue(38);
                if (seen > 0.0 && seen <= offsetSum) {
                    continue;
                }
                if (maxNotional != 0.0) {
                    maxSeen = Math.min(maxNotional, Math.max(maxSeen, seen));
                }
                int plan = obj.getInt(2);
                int objState;
                if (seen > 0.0) {
                    objState = obj.getInt(24);
                } else {
                    objState = 0;
                }
                // Side 16 rows amend the order. States 67 and 73 replace the baseline price,
                // quantity, amount, trigger, remainder, status and text slot 10.
                if (plan == 16) {
                    if (objState == 82 || objState == 114) {
                        // a cancelled modification restores the last known values
                        price = origPrice;
                        curQty = origQty;
                        curTrigger = lastModTrigger;
                        continue;
                    }
                    double exampleAmt = obj.getValue(5);
                    double exUpfront = obj.getValue(7);
                    double fp2 = obj.getValue(6);
                    double objTrigger = obj.getValue(11);
                    double cap2 = obj.getValue(20);
                    String objIsin = obj.getText(19);
                    if (objIsin != null) {
                        isin = objIsin;
                    }
                    // Other states change the current values. They raise volume and amount only
                    // when the row is not older than the latest row seen.
                    if (objState != 67 && objState != 73) {
                        if (latest <= obj.uid) {
                            volume = Math.max(exampleAmt, volume);
                            curAmount = Math.max(exUpfront, curAmount);
                        }
                        curTrigger = objTrigger;
                        curQty = exampleAmt;
                        price = fp2;
                    } else {
                        status = obj.getValue(15);
                        currency = obj.getText(10);
                        latest = Math.max(latest, obj.uid);
                        trigger = objTrigger;
                        curTrigger = objTrigger;
                        curQty = exampleAmt;
                        volume = exampleAmt;
                        price = fp2;
                        replaced = true;
                        curAmount = exUpfront;
                        remainder = cap2;
                        origPrice = fp2;
                        mtm = exUpfront;
                        origQty = exampleAmt;
                    }
                    lastModTrigger = objTrigger;
                } else if (plan == 32) {
                    // Side 32 rows cancel: the current quantity goes to 0. State 67 also links the
                    // row and flags a group match, and states 82 and 114 undo the cancel.
                    if (objState != 82 && objState != 114) {
                        if (objState == 67) {
                            curQty = 0.0;
                            pack.link = obj;
                            isGroupMatch = true;
                        } else {
                            curQty = 0.0;
                        }
                    } else {
                        price = origPrice;
                        curQty = origQty;
                        curTrigger = trigger;
                    }
                }
                latest = Math.max(latest, obj.uid);
            }

            // Unless the state is 77, the order counts as filled when the fills in slots 25 and 14
            // reach the larger of the original and current quantity. The else branch then sets
            // state 109, leaves no open amount, sets slot 5 to the fills and, for symbols ending
            // in T, takes a better fill price from slot 26.
            if (77 != planType && (segSide != 1 && segSide != 2 || !(volCarry + volCarry1 >= Math.max(origQty, volume)))) {
                // A group match closes the order: state 114 with fills and 82 without.
                if (isGroupMatch) {
                    curAmount = 0.0;
                    volume = 0.0;
                    planType = volCarry > 0.0 ? 114 : 82;
                } else if (volCarry > 0.0 || volCarry1 > 0.0) {
                    // A partial fill leaves the rest open with a prorated amount, and sets state
                    // 79 when slot 25 has fills. Example: 100 ordered, 30 filled and amount 5000
                    // leave 70 open worth 3500.
                    volume = origQty - volCarry - volCarry1;
                    if (volume != 0.0 && origQty != 0.0) {
                        curAmount = mtm * volume / origQty;
                        planType = volCarry > 0.0 ? 79 : planType;
                    } else {
                        curAmount = 0.0;
                        volume = 0.0;
                    }
                }
            } else {
                volume = 0.0;
                curAmount = 0.0;
                pack.setNumber(5, volCarry + volCarry1);
                if ((segSide == 1 && pack.getValue(26) > origPrice || segSide != 1 && pack.getValue(26) < origPrice)
                        && pack.getText(4) != null && pack.getText(4).endsWith("T")) {
                    origPrice = pack.getValue(26);
                    pack.setNumber(6, origPrice);
                }
                price = origPrice;
                if (77 != planType) {
                    planType = 109;
                }
                curTrigger = trigger;
            }

            pack.setNumber(39, latest);
            if (maxSeen != 0.0) {
                pack.setNumber(38, maxSeen);
            }
            pack.setSegment(19, isin);
            pack.setNumber(31, curQty);
            pack.setNumber(32, price);
            pack.setNumber(33, curTrigger);
            pack.setNumber(28, volume);
            pack.setNumber(29, curAmount);
            // Replacement values are written back as the new baseline.
            if (replaced) {
                pack.setNumber(5, origQty);
                pack.setNumber(6, origPrice);
                pack.setNumber(7, mtm);
                pack.setNumber(11, trigger);
                pack.setNumber(20, remainder);
                pack.setNumber(15, status);
                pack.setSegment(10, currency);
            }
            pack.setNumber(24, (double) planType);
            // Slot 38 is raised to at least 1, marking the parent as processed.
            if (pack.getValue(38) == 0.0) {
                pack.setNumber(38, 1.0);
            }
            if (0 != 0) {
                pack.link = null;
            }
            return;
        }

        // Orders on other sides keep their own values as the current ones.
        pack.setNumber(31, volume);
        pack.setNumber(32, price);
        pack.setNumber(33, trigger);
    }

    /**
     * Rebuilds one position from the trade rows in table that share its security set (slot 3) and
     * symbol. It derives the net quantity and side, the cost basis of the open quantity taken from
     * the newest rows, fees, P&L and average price. It writes slots 2, 5 to 7, 12, 14, 15, 21 to
     * 23, 31, 32, 34 and 36 of tradePair, and slots 17 and 18 of each row.
     */
    @Override
    public void compute(MetricSource source, Order tradePair, ObjectArrayList table,
            double[] addedStats) {

        if (tradePair == null)
            return;

        // The signed starting quantity in slot 13 sets the starting side.
        double recoveryAmt = tradePair.getValue(13);
        double soldQty = 0.0;
        double boughtQty = 0.0;
        double altSold = 0.0;
        double altBought = 0.0;
        double shortValue = 0.0;
        double longValue = 0.0;
        double shortFee = 0.0;
        double longFee = 0.0;
        double amt = tradePair.getFactor(46);
        double priceResult = source.valueAt(tradePair, 4);
        boolean isLong = true;
        int datePay = (int) tradePair.getValue(43);
        boolean longPosition;
        double finalAmt;
        if (recoveryAmt < 0.0) {
            finalAmt = -recoveryAmt;
            isLong = false;
            longPosition = false;
        } else {
            finalAmt = recoveryAmt;
            longPosition = true;
        }
        int remaining = (int) finalAmt;
        double pnl;
        double conv;
        double costBasis;
        double fees;

        if (table != null) {
            int tableLen = table.size();
            int tradeSet = (int) tradePair.getValue(3);
            String tradeKey = tradePair.getText(4);
            double matchedQty;

            if (!TradePricer.alternateMode) {
                double longTotal = 0.0;
                double shortTotal = 0.0;

                // Rows are taken in table order. Each matching row with side bits 1 or 2 and a
                // quantity moves the running net; other rows keep the current side.
                for (int i = 0; i < tableLen; i++) {
                    Order lhs = (Order) table.get(i);
                    boolean rowLong;
                    if (lhs != null && tradeSet == lhs.getValue(3) && tradeKey.equals(lhs.getText(4))) {
                        int side = lhs.getInt(2);
                        if ((side & 3) == 0) {
                            rowLong = isLong;
                        } else {
                            double vol = lhs.getValue(5);
                            if (vol == 0.0) {
                                rowLong = isLong;
                            } else {
                                rowLong = (side & 1) != 0;
                                double recPx = lhs.getValue(6);
                                double amtR = vol * recPx;
                                // Each row records, in slots 17 and 18, the cumulative bought and
                                // sold quantities before it.
                                lhs.setNumber(17, boughtQty);
                                lhs.setNumber(18, soldQty);
                                double fee;
                                // 0x1000 marks rows without fees
                                if ((side & 0x1000) != 0) {
                                    fee = 0.0;
                                } else {
                                    fee = Math.abs(this.computeSettlement(source, lhs, false, false, addedStats,
                                            null, null, false, 0.0, 0.0));
                                }
                                // Only plain side 1 and side 2 rows add fee and value to the side
                                // totals.
                                if (rowLong) {
                                    boughtQty += vol;
                                    longTotal += amtR;
                                    if (side == 1) {
                                        longFee += fee;
                                        longValue += vol * recPx;
                                    }
                                } else {
                                    soldQty -= vol;
                                    shortTotal += amtR;
                                    if (side == 2) {
                                        shortFee += fee;
                                        shortValue += vol * recPx;
                                    }
                                }
                                // Same-side rows add to the net, opposite rows subtract, and a
                                // larger opposite row flips the side. Example: buy 100 then sell
                                // 30 leaves 70 long; a further sell of 100 leaves 30 short.
                                if (finalAmt == 0.0) {
                                    finalAmt = vol;
                                } else if (isLong == rowLong) {
                                    finalAmt += vol;
                                    rowLong = isLong;
                                } else if (finalAmt >= vol) {
                                    finalAmt -= vol;
                                    rowLong = isLong;
                                } else {
                                    finalAmt = vol - finalAmt;
                                }
                            }
                        }
                    } else {
                        rowLong = isLong;
                    }
                    isLong = rowLong;
                }
                if (finalAmt < 0.0) {
                    finalAmt = -finalAmt;
                    isLong = !isLong;
                }
                // Text slot 2 gets "B" or "S", and numeric slot 2 gets 1 or 2.
                tradePair.setSegment(2, isLong ? "B" : "S");
                tradePair.setNumber(2, (double) (isLong ? 1 : 2));
                remaining = (int) finalAmt;
                matchedQty = 0.0;
                costBasis = 0.0;
                fees = 0.0;
                // The open quantity is costed from the newest rows of the current side that have
                // slot 16 zero, and the last row used is prorated. Example: 70 open, a newest buy
                // of 50 at 10 and an earlier buy of 100 at 8 give 500 + 20*800/100 = 660.
                for (int i = tableLen - 1; remaining > 0 && i >= 0; i--) {
                    Order lhs = (Order) table.get(i);
                    if (lhs != null && tradeSet == lhs.getValue(3) && tradeKey.equals(lhs.getText(4))) {
                        int side = lhs.getInt(2);
                        if ((side & 3) != 0 && lhs.getValue(16) == 0.0 && ((side & 1) != 0) == isLong) {
                            double vol = lhs.getValue(5);
                            if (vol != 0.0) {
                                double notional = vol * lhs.getValue(6);
                                double fee = Math.abs(this.computeSettlement(source, lhs, false, false, addedStats,
                                        null, null, false, 0.0, 0.0));
                                if (remaining >= vol) {
                                    fees += fee;
                                    costBasis += notional;
                                    matchedQty += vol;
                                    remaining = (int) (remaining - vol);
                                } else if (remaining > 0 && vol > remaining) {
                                    fees += fee * remaining / vol;
                                    costBasis += remaining * notional / vol;
                                    matchedQty += (double) remaining;
                                    remaining = 0;
                                }
                            }
                        }
                    }
                }
                // P&L is sold notional minus bought notional, less the starting quantity at source
                // price slot 4, plus the open cost and any uncosted quantity at that price, signed
                // by side. Values under 0.01 become zero.
                pnl = shortTotal - longTotal - recoveryAmt * priceResult
                        + (remaining * priceResult + costBasis) * (isLong ? 1 : -1);
                if (Math.abs(pnl) < 0.01) {
                    pnl = 0.0;
                }
            } else {
                // alternateMode takes fees from slot 69 and P&L from slot 66. It uses the computed
                // difference when slot 66 is zero, and 0 when that difference is under 0.05.
                fees = 0.0;
                if (tradeKey != null) {
                    for (int i = tableLen - 1; i >= 0; i--) {
                        Order lhs = (Order) table.get(i);
                        if (lhs != null && tradeSet == lhs.getValue(3) && tradeKey.equals(lhs.getText(4))) {
                            int side = lhs.getInt(2);
                            if ((side & 3) != 0) {
                                double vol = lhs.getValue(5);
                                fees = tradePair.getValue(69);
                                if (vol != 0.0) {
                                    boolean rowLong = (side & 1) != 0;
                                    double recPx = lhs.getValue(6);
                                    double amtR = vol * recPx;
                                    lhs.setNumber(17, boughtQty);
                                    lhs.setNumber(18, soldQty);
                                    if (rowLong) {
                                        boughtQty += vol;
                                        altBought += amtR;
                                        if (side == 1) {
                                            longFee += 0.0;
                                            longValue += vol * recPx;
                                        }
                                    } else {
                                        soldQty -= vol;
                                        altSold += amtR;
                                        if (side == 2) {
                                            shortValue += vol * recPx;
                                            shortFee += 0.0;
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
                remaining = (int) finalAmt;
                matchedQty = 0.0;
                costBasis = 0.0;
                for (int i = tableLen - 1; remaining > 0 && i >= 0; i--) {
                    Order lhs = (Order) table.get(i);
                    if (lhs != null && tradeSet == lhs.getValue(3) && tradeKey.equals(lhs.getText(4))) {
                        int side = lhs.getInt(2);
                        if ((side == 1 || side == 2) && lhs.getValue(16) == 0.0 && (side == 1) == isLong) {
                            double vol = lhs.getValue(5);
                            if (vol != 0.0) {
                                double notional = lhs.getValue(6) * vol;
                                if (remaining >= vol) {
                                    costBasis += notional;
                                    matchedQty += vol;
                                    remaining = (int) (remaining - vol);
                                } else if (remaining > 0 && vol > remaining) {
                                    costBasis += notional * remaining / vol;
                                    matchedQty += (double) remaining;
                                    remaining = 0;
                                }
                            }
                        }
                    }
                }
                double diff = (remaining * priceResult + costBasis) * (longPosition ? 1 : -1)
                        + (altSold - altBought - (recoveryAmt - boughtQty - soldQty) * priceResult);
                if (Math.abs(diff) < 0.05) {
                    pnl = 0.0;
                } else {
                    pnl = tradePair.getValue(66);
                    if (pnl == 0.0) {
                        pnl = diff;
                    }
                }
            }

            // Uncosted quantity accrues slot 20 per unit.
            double remainingQty = remaining;
            double accrued = tradePair.getValue(20) * remainingQty;
            if (!TradePricer.alternateMode) {
                boolean isOption = datePay == 67 || datePay == 80;
                // With both buys and sells on codes 67, 80 or 70, conv charges the closed quantity
                // the difference between the rateTable entry at the index and the next entry.
                if (boughtQty != 0.0 && soldQty != 0.0 && (isOption || datePay == 70)) {
                    double closed = Math.min(boughtQty, -soldQty);
                    String key = tradePair.getText(4);
                    int rateIdx = (isOption ? 2 : 0) + (key != null && key.startsWith("FT") ? 0 : 4);
                    conv = 0.0 - (TradePricer.rateTable[rateIdx] - TradePricer.rateTable[rateIdx + 1]) * closed;
                } else {
                    conv = 0.0;
                }
                if (!isLong) {
                    fees = -fees;
                }
                // The fee on the costed rows, negated for a short position, is added to the cost
                // per unit. fees then becomes the total of long and short fees for the P&L slot.
                costBasis += fees / amt;
                fees = longFee + shortFee;
            } else {
                conv = 0.0;
            }

            tradePair.setNumber(21, matchedQty);
            tradePair.setNumber(22, costBasis);

            if (!TradePricer.alternateMode) {
                double newFXRate;
                if (finalAmt > 0.0) {
                    newFXRate = (costBasis + accrued) / finalAmt;
                } else {
                    newFXRate = 0.0;
                }
                // The average price is rounded to 3 decimals above 5 and to 4 decimals otherwise.
                // Example: 12.34567 gives 12.346 and 1.234567 gives 1.2346.
                tradePair.setNumber(6, newFXRate > 5.0 ? Math.round(newFXRate * 1000.0) / 1000.0
                        : finalAmt > 0.0 ? Math.round(newFXRate * 10000.0) / 10000.0 : 0.0);
                tradePair.setNumber(5, finalAmt);
                tradePair.setNumber(7, costBasis + accrued);
            }
        } else {
            conv = 0.0;
            costBasis = 0.0;
            longValue = 0.0;
            soldQty = 0.0;
            longFee = 0.0;
            boughtQty = 0.0;
            fees = 0.0;
            shortFee = 0.0;
            pnl = 0.0;
            shortValue = 0.0;
        }

        // With FX conversion on and a non-zero slot 11, slot 12 gets the average cost with slot 11
        // per uncosted unit divided by the FX factor, rounded to 4 decimals.
        if (finalAmt > 0.0 && TradePricer.convertFx) {
            double miw = tradePair.getValue(11);
            if (miw != 0.0) {
                double fxre;
                if (TradePricer.convertFx) {
                    fxre = source.valueAt(tradePair, 33);
                } else {
                    fxre = 1.0;
                }
                if (fxre == 0.0) {
                    fxre = 1.0;
                }
                double mods;
                if (tradePair.getValue(52) == 1.0) {
                    mods = fxre / tradePair.getFactor(51);
                } else {
                    mods = 1.0 / (fxre * tradePair.getFactor(51));
                }
                if (mods != 1.0 && mods != 0.0) {
                    tradePair.setNumber(12, Math.round((miw * remaining / mods + costBasis) * 10000.0 / finalAmt) / 10000.0);
                }
            }
        }

        // Slot 23 gets the P&L times unit less fees, slot 34 the P&L times unit, and slots 31 and
        // 32 the long and short values with their fees.
        tradePair.setNumber(23, pnl * amt - fees);
        tradePair.setNumber(34, pnl * amt);
        tradePair.setNumber(36, conv);
        tradePair.setNumber(14, boughtQty);
        tradePair.setNumber(15, soldQty);
        tradePair.setNumber(31, longValue * amt + longFee);
        tradePair.setNumber(32, shortValue * amt - shortFee);
    }

    @Override
    public void setEnabled(boolean isAlternate) {
        this.alternate = isAlternate;
    }

    /**
     * Reports whether FX conversion is on.
     */
    @Override
    public boolean isReady() {
        return TradePricer.convertFx;
    }

    /**
     * An account is licensed when planMode is 1 and the mode in stats[4] is none of the three
     * exempt ones. computeValue and collectRange use this to change minimum counts and to skip
     * limit checks.
     */
    @Override
    public boolean isValid(double[] stats) {
        boolean active = stats[0] == 1.0
                && stats[4] != TradePricer.exemptModeA
                && stats[4] != TradePricer.exemptModeB
                && stats[4] != TradePricer.exemptModeC;
        return active;
    }

    /**
     * Computes the margin-mode requirement. For each group of tradable positions, calcInterest is
     * evaluated over 31 steps on two legs and the worst total is kept; the group totals are then
     * summed. When ajust has rows, a second pass includes them, and the result is the lower of the
     * two passes. A given target gets in slot 49 the lower of each pass less its stats baseline.
     * Outside margin mode the result is 0.
     */
    public double computeMinimum(MetricSource source, ObjectArrayList orders, Order target,
            ObjectArrayList ajust, Order pivot, double[] stats) {

        double result;
        if (orders == null && target == null || stats[0] != 2.0) {
            result = 0.0;
        } else {
            double result1 = 0.0;
            // cacheKey is cleared, so calcInterest records the first zero-rate order of this run.
            this.cacheKey = null;
            long now = Config.now();

            if (target != null) {
                this.update(source, target);
            }

            // Two passes run only when ajust has rows. The first covers held positions and target;
            // the second adds ajust.
            int limit = ajust != null && ajust.size() != 0 ? 2 : 1;
            double result2 = 0.0;

            for (int idx = 0; orders != null && idx < limit; idx++) {
                int asize = orders.size();
                int totSize;
                if (idx > 0) {
                    totSize = ajust.size() + asize;
                } else {
                    totSize = asize;
                }

                result2 = 0.0;

                // Each index maps through findNeighbor to target, a held entry or a pending entry.
                for (int idx2 = 0; idx2 <= totSize; idx2++) {
                    Order fix1a = this.findNeighbor(idx2, asize, target, orders, ajust);
                    if (fix1a == null)
                        continue;

                    String new1;
                    // The group key is the symbol text for code 86, else the formatted slot 19,
                    // else the root text in slot 45.
                    if ((int) fix1a.getValue(43) == 86) {
                        new1 = fix1a.getText(4);
                    } else {
                        new1 = source.formatValue(fix1a, 19);
                    }

                    boolean toAlter = false;
                    if (new1 == null) {
                        new1 = fix1a.getText(45);
                        toAlter = true;
                    }

                    // a group is valued only at its first member
                    for (int idx3 = 0; new1 != null && idx3 < idx2; idx3++) {
                        Order txa = this.findNeighbor(idx3, asize, target, orders, ajust);
                        if (txa != null && txa.getValue(43) != 86.0
                                && (toAlter && new1.equals(txa.getText(45))
                                        || !toAlter && new1.equals(source.formatValue(txa, 19)))) {
                            new1 = null;
                            break;
                        }
                    }

                    if (new1 == null)
                        continue;

                    // The anchor's root text is used to count group members with a different root.
                    String tickerSleft = fix1a.getText(45);
                    double result4 = 0.0;
                    int result5 = -1;
                    int result6 = -1;

                    for (int idx3 = 0; idx3 <= DefaultValuation.lookbackDays + 1; idx3++) {
                        // end is the step being tried. In the last pass it is the best step found,
                        // held in result6.
                        boolean last = idx3 > DefaultValuation.lookbackDays;
                        int end = last ? result6 : idx3;
                        double settled = 0.0;
                        int nlim = 0;

                        for (int idx4 = 0; idx4 <= totSize; idx4++) {
                            Order fix1 = this.findNeighbor(idx4, asize, target, orders, ajust);
                            if (fix1 == null)
                                continue;
                            int type = (int) fix1.getValue(43);
                            if (isExcludedCode(type))
                                continue;

                            String tradeSymbol;
                            if (type == 86) {
                                tradeSymbol = fix1.getText(4);
                            } else {
                                tradeSymbol = source.formatValue(fix1, 19);
                            }
                            String tradeTicker = fix1.getText(45);
                            if (tradeSymbol == null)
                                tradeSymbol = tradeTicker;

                            // nlim counts group members with trade codes whose root differs from
                            // the anchor's. A non-zero nlim enables the step shift below.
                            nlim = !new1.equals(tradeSymbol) ? nlim : !tradeTicker.equals(tickerSleft) ? nlim + 1 : nlim;
                        }

                        double settledA = 0.0;
                        for (int idx4 = 0; idx4 <= totSize; idx4++) {
                            Order fix1 = this.findNeighbor(idx4, asize, target, orders, ajust);
                            if (fix1 == null)
                                continue;

                            int type = (int) fix1.getValue(43);
                            String symbol;
                            if (type == 86) {
                                symbol = fix1.getText(4);
                            } else {
                                symbol = source.formatValue(fix1, 19);
                            }
                            String tradeTicker = fix1.getText(45);
                            if (symbol == null)
                                symbol = tradeTicker;

                            // Only members with one of the five trade codes in the current group
                            // are valued.
                            if (!new1.equals(symbol) || isExcludedCode(type))
                                continue;

                            boolean isShort1 = fix1.getInt(2) == 2;
                            int idxSelector;
                            // Held positions use slot 5 for units, while target and pending rows
                            // use slot 28.
                            if (idx4 != 0 && idx4 <= asize) {
                                idxSelector = 5;
                            } else {
                                idxSelector = 28;
                            }
                            // baseUnit comes from source slot 9 for code 86 and from slot 6
                            // otherwise. Code 86 uses a unit of 1.
                            double effAmt = source.valueAt(fix1, type == 86 ? 9 : 6);
                            double dmodDur;
                            if (type == 86) {
                                dmodDur = 1.0;
                            } else {
                                dmodDur = fix1.getFactor(46);
                            }
                            double tdng = this.pickRate(source, fix1, type, false, false, false, true);
                            int settleDy = (int) fix1.getValue(47);
                            // Maturity is the calendar day in slot 47 plus windowStartHour hours.
                            Config.setCalendar(this.calendar, settleDy);
                            long maturityT = this.calendar.getTime().getTime() + TradePricer.windowStartHour * 3600000L;

                            double pprice;
                            double tradingPrice;
                            double tprice;
                            // Non-option codes are valued once. Code 84 uses a fixed baseUnit of
                            // 0.03, and its value is forced to be non-positive.
                            if (type != 67 && type != 80) {
                                tprice = this.calcInterest(source, fix1, end, idxSelector, 0, false, type,
                                        type == 84 ? 0.03 : effAmt, tdng, maturityT - now, dmodDur, isShort1);
                                if (type == 84) {
                                    if (tprice < 0.0) {
                                        tprice = -tprice;
                                    }
                                    tprice = -tprice;
                                }
                                pprice = tdng;
                                tradingPrice = tprice;
                            } else {
                                // Codes 67 and 80 use pickRate with exerFlag, falling back to
                                // tdng, and are valued at the two offsets 1 and -1.
                                pprice = this.pickRate(source, fix1, type, false, true, false, false);
                                if (pprice <= 0.0) {
                                    pprice = tdng;
                                }
                                tradingPrice = this.calcInterest(source, fix1, end, idxSelector, 1, false, type,
                                        effAmt, pprice, maturityT - now, dmodDur, isShort1);
                                tprice = this.calcInterest(source, fix1, end, idxSelector, -1, false, type,
                                        effAmt, pprice, maturityT - now, dmodDur, isShort1);
                                if (last) {
                                    fix1.setNumber(57, pprice);
                                }
                            }

                            // For groups with mixed roots and a source slot 17 fraction strictly
                            // between 0 and 1, the positive legs are re-valued at a shifted step
                            // with their offsets swapped. Example: a fraction of 0.2 gives shift
                            // 4, so step 10 becomes 11 and step 20 becomes 19.
                            if ((tradingPrice > 0.0 || tprice > 0.0) && nlim > 0) {
                                double wrdy = source.valueAt(fix1, 17);
                                if (wrdy < 1.0 && wrdy > 0.0) {
                                    double shift = wrdy * stepCount + 1.0;
                                    double mcvt;
                                    if (end > stepCount) {
                                        mcvt = stepCount + shift;
                                    } else {
                                        mcvt = stepCount - shift;
                                    }
                                    if (tradingPrice > 0.0) {
                                        tradingPrice = this.calcInterest(source, fix1, mcvt, idxSelector, -1, false,
                                                type, effAmt, pprice, maturityT - now, dmodDur, isShort1);
                                    }
                                    if (tprice > 0.0) {
                                        tprice = this.calcInterest(source, fix1, mcvt, idxSelector, 1, false,
                                                type, effAmt, pprice, maturityT - now, dmodDur, isShort1);
                                    }
                                }
                            }

                            // In the last pass of the first run, each non-target member gets the
                            // chosen leg in slot 18 and a decayed price in slot 19. Example: price
                            // 100, unit 0.3 and step 5 give 100 - 0.3*100/15*10 = 80 for
                            // non-options.
                            if (last && idx4 != 0) {
                                double pand = pprice - (effAmt - (type != 67 && type != 80 ? 0.0 : 0.02)) * pprice
                                        / stepCount * (stepCount - end);
                                if (idx4 != 0 && idx == 0) {
                                    fix1.setNumber(18, result5 == 0 ? tradingPrice : tprice);
                                    fix1.setNumber(19, pand);
                                }
                            }

                            // Pending rows contribute only losses.
                            if (idx4 > asize) {
                                if (tradingPrice > 0.0) {
                                    tradingPrice = 0.0;
                                }
                                if (tprice > 0.0) {
                                    tprice = 0.0;
                                }
                            }

                            settledA += tradingPrice;
                            settled += tprice;
                        }

                        // This keeps a running minimum over steps and legs. result4 holds the
                        // lowest total, result6 its step, and result5 the leg (0 for tradingPrice,
                        // 1 for tprice).
                        if (!last) {
                            if (idx3 != 0 && !(settledA < result4)) {
                                settledA = result4;
                            } else {
                                result5 = 0;
                                result6 = idx3;
                            }
                            if (settled < settledA) {
                                result5 = 1;
                                settledA = settled;
                                result6 = idx3;
                            }
                        } else {
                            // The last pass keeps the lower of the two legs at the chosen step.
                            settledA = Math.min(settledA, settled);
                        }

                        result4 = settledA;
                    }

                    result2 += result4;
                }

                // result1 holds the held-only result, and result2 the result of the latest pass.
                result1 = idx == 0 ? result2 : result1;
            }

            // When stats[5] is above 1, negative results are multiplied by it.
            if (stats[5] > 1.0) {
                if (result2 < 0.0) {
                    result2 *= stats[5];
                }
                if (result1 < 0.0) {
                    result1 *= stats[5];
                }
            }

            if (target != null) {
                target.setNumber(49, Math.min(result2 - stats[34], result1 - stats[27]));
            }
            result = Math.min(result2, result1);
        }
        return result;
    }

    /**
     * Summarizes the fill rows of an anchor order. Rows whose slot 9 equals the anchor's uid take
     * its status and position. Fills, replacements, closes and modifications update the anchor's
     * filled total, cost, average, state code, and open quantity and amount. The last matching row
     * becomes the anchor's link.
     */
    @Override
    public void computeAlt(MetricSource source, Order anchor, ObjectArrayList array,
            double[] stats) {

        int total = 0;
        double price = anchor.getValue(14);
        double cost = 0.0;
        int planType = anchor.getInt(24);
        boolean closed = 114 == planType || 82 == planType;
        int side = anchor.getInt(2);
        double status = anchor.getValue(16);
        double position = anchor.getValue(13);

        // The first call saves the original values, as apply does.
        if (anchor.getValue(34) == 0.0) {
            anchor.setNumber(35, anchor.getValue(6));
            anchor.setNumber(34, anchor.getValue(5));
            anchor.setNumber(36, anchor.getValue(11));
            anchor.setNumber(28, anchor.getValue(5));
            anchor.setNumber(29, anchor.getValue(7));
        }

        boolean isBuy = side == 1;
        String reference = anchor.getText(23);
        double openQty = anchor.getValue(28);
        double openAmount = anchor.getValue(29);
        double id = anchor.uid;
        boolean firstFill = true;
        int idx = 0;
        Order lastMatch = null;
        boolean modified = false;
        Order previous = null;
        boolean firstMatch = true;

        while (array != null && idx < array.size()) {
            Order fitted = (Order) array.get(idx);
            if (id == fitted.getValue(9)) {
                fitted.setNumber(15, status);
                fitted.setNumber(19, position);
                String ref = fitted.getText(13);
                if (ref != null) {
                    reference = ref;
                }
                int tdng = fitted.getInt(2);
                double qty = fitted.getValue(5);
                double px = fitted.getValue(6);
                // A side 80 row replaces an earlier row that has the same text slot 11, side 1 or
                // 2, set and symbol, adjusting total and cost. Setting slot 16 to the row's uid
                // keeps it from being applied twice.
                if (tdng == 80) {
                    String therest = fitted.getText(11);
                    if (fitted.getValue(16) != fitted.uid && therest != null) {
                        int formula = (int) fitted.getValue(3);
                        String minMM2 = fitted.getText(4);
                        if (minMM2 != null) {
                            for (int opi2 = idx - 1; opi2 >= 0; opi2--) {
                                Order fittedN = (Order) array.get(opi2);
                                if (therest.equals(fittedN.getText(11))
                                        && (fittedN.getInt(2) == 2 || fittedN.getInt(2) == 1)
                                        && formula == fittedN.getValue(3)
                                        && minMM2.equals(fittedN.getText(4))) {
                                    int reduced = (int) (total - fittedN.getValue(5));
                                    double reducedCost = cost - fittedN.getValue(6) * fittedN.getValue(5);
                                    fittedN.setNumber(5, qty);
                                    fittedN.setNumber(6, px);
                                    fittedN.setNumber(16, fitted.uid);
                                    fitted.setNumber(16, fitted.uid);
                                    cost = reducedCost + qty * px;
                                    total = (int) (reduced + qty);
                                    break;
                                }
                            }
                        }
                    }
                } else if (tdng != 2 && tdng != 1) {
                    // Side 48 closes the order and leaves no open quantity. A newer side 16 row
                    // modifies quantity and price and records its state.
                    if (tdng == 48) {
                        if (anchor.getValue(38) < fitted.uid) {
                            anchor.setNumber(38, fitted.uid);
                        }
                        if (qty != 0.0) {
                            anchor.setNumber(5, qty);
                            anchor.setNumber(6, px);
                        }
                        closed = true;
                        planType = 82;
                        openQty = 0.0;
                        openAmount = 0.0;
                    } else if (tdng == 16 && anchor.getValue(38) < fitted.uid) {
                        anchor.setNumber(38, fitted.uid);
                        planType = fitted.getInt(24);
                        anchor.setNumber(5, qty);
                        anchor.setNumber(6, px);
                        modified = true;
                        openQty = qty;
                    }
                } else {
                    // Slot 21 is 1 only on the first fill. Same-side fills add to both total and
                    // cost; opposite fills only reduce the cost.
                    fitted.setNumber(21, (double) (firstFill ? 1 : 0));
                    if ((tdng == 1) == isBuy) {
                        total = (int) (total + qty);
                        cost += qty * px;
                    } else {
                        cost -= qty * px;
                    }
                    planType = fitted.getInt(24);
                    firstFill = false;
                }
                // Slot 37 takes slot 8 of the first matching row.
                if (firstMatch) {
                    anchor.setNumber(37, fitted.getValue(8));
                    firstMatch = false;
                }
                lastMatch = fitted;
            } else {
                // previous keeps the last matching row, and slot 41 takes its slot 12.
                fitted = previous;
            }
            idx++;
            previous = fitted;
        }

        if (previous != null) {
            anchor.setNumber(41, previous.getValue(12));
        }

        // The reference text is copied to the anchor and to all of its rows.
        if (reference != null) {
            anchor.setSegment(23, reference);
            for (int k = 0; array != null && k < array.size(); k++) {
                Order row = (Order) array.get(k);
                if (anchor.uid == row.getValue(9)) {
                    row.setSegment(13, reference);
                }
            }
        }

        anchor.setNumber(25, (double) total);
        anchor.setNumber(27, cost);
        // The average price is NaN when there are no fills.
        anchor.setNumber(26, total == 0 ? Double.NaN : cost / total);

        // Unless the state is 77, an order filled to its quantity becomes 109. Otherwise a closed
        // order becomes 114 with fills and 82 without, and a partial fill becomes 79.
        if (77 != planType) {
            if (side != 1 && side != 2 || !(total >= anchor.getValue(5))) {
                if (closed) {
                    openAmount = 0.0;
                    openQty = 0.0;
                    planType = total > 0 ? 114 : 82;
                } else if (total > 0) {
                    planType = 79;
                }
            } else {
                planType = 109;
            }
        }
        anchor.setNumber(24, (double) planType);

        // After a modification, the open quantity is the new quantity less the fills and slot 14
        // when it keeps its sign, and zero otherwise. The open amount is repriced at slot 6 or the
        // market price, or prorated from slot 7.
        if (modified) {
            double px = anchor.getValue(6);
            double qty = anchor.getValue(5);
            double amount = anchor.getValue(7);
            if (px <= 0.0) {
                px = 0.0;
            }
            if (px <= 0.0) {
                px = source.valueAt(anchor, 3);
            }
            if (openQty * qty > 0.0) {
                openQty = qty - total - price;
            } else {
                openAmount = 0.0;
                openQty = 0.0;
            }
            if (px != 0.0) {
                anchor.setNumber(7, qty * px);
                if (openQty != 0.0) {
                    openAmount = openQty * px;
                }
            } else if (qty != 0.0) {
                openAmount = amount * openQty / qty;
            }
        }

        anchor.setNumber(28, openQty);
        anchor.setNumber(29, openAmount);
        if (lastMatch != null) {
            anchor.link = lastMatch;
        }
    }

    /**
     * True for every code except 86.
     */
    boolean isNotSpecial(int planType) {
        boolean vol = planType != 86;
        return vol;
    }

}
