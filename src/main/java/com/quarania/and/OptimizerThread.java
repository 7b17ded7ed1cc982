/*
 * A background thread that searches by brute force for up to 16 integer parameters of an indicator
 * program. configure hands it the source columns, and run chooses the code block by mode, reads
 * optional limits and a date window from the code header, and evaluates once to learn which
 * parameters to vary. It then steps through every combination, skips those that break value or
 * ordering rules, evaluates each one, and keeps the trial with the highest (max - min) / min.
 * Progress goes to callback.setPendingInfo about 40 times during the search, with a final report
 * of 100 unless running was cleared.
 */
package com.quarania.and;

public class OptimizerThread extends Thread {
  /**
   * Below 20 it indexes IndicatorRunner.codeBlocks; from 20 up it indexes userIndicators at mode -
   * 20. Negative values count as 0.
   */
  int mode;
  DataSet state;
  public TradeWindow callback;
  DataSet workState;
  AxisScale settings;
  /**
   * Checked before each cycle; clearing it ends the search and suppresses the final report.
   */
  public boolean running;
  public boolean busy;

  public OptimizerThread() {
    workState = new DataSet(null);
    workState.helper = new IndicatorRunner(0);
  }

  /**
   * Must run before start. It copies the seven column references into workState, so both DataSets
   * share the same arrays.
   */
  public void configure(int nmode, DataSet set, TradeWindow win, AxisScale scale) {
    mode = nmode;
    state = set;
    callback = win;
    settings = scale;
    workState.code = nmode + 501;
    workState.param1 = 0;
    workState.length = 0;
    for (int k = 0; k < 7; k++) {
      workState.data[k] = set.data[k];
    }
    workState.length = set.length;
  }

  @Override
  public void run() {
    // Each array holds one slot per parameter, up to 16.
    int[] optimized = new int[0x10];
    int[] trialBuffer = new int[0x10];
    int[] prevTrial = new int[0x10];
    int[] bestParams = new int[0x10];
    boolean[] markersA = new boolean[0x10];
    boolean[] markersB = new boolean[0x10];
    int[] languageOrigins = new int[0x10];
    busy = true;
    running = true;
    int[] code = IndicatorRunner.defaultCode;
    int indicatorCode = mode < 0 ? 0 : mode;
    if (indicatorCode < 20) {
      if (IndicatorRunner.codeBlocks != null && indicatorCode < IndicatorRunner.codeBlocks.length) {
        code = IndicatorRunner.codeBlocks[indicatorCode];
      }
    } else if (IndicatorRunner.userIndicators != null &&
               (indicatorCode -= 20) < IndicatorRunner.userIndicators.length) {
      code = IndicatorRunner.userIndicators[indicatorCode];
    }
    // Falls back to defaultCode when the selected block is null or the index is out of range.
    if (code == null) {
      code = IndicatorRunner.defaultCode;
    }
    int codeLen = code.length - 0x10;
    boolean verbose = true;
    int minA = 0;
    int minB = 0;
    int maxA = 100;
    int minC = 0;
    int maxC = 100;
    int dateFrom = 0;
    int dateTo = 0;
    // A block that starts with 0x20 carries a header. Result modes 0 to 3 set minA or minB, and
    // modes 2 and 3 raise maxA to 10000 (0x2710); flagA sets minC the same way.
    if (code[0] == 0x20) {
      int flagA = code[2];
      int flagB = code[3];
      int resultMode = code[4];
      int value = code[5];
      int flag = code[6];
      dateFrom = code[7];
      dateTo = code[9];
      if (resultMode == 0) {
        minA = value;
      } else if (resultMode == 1) {
        minB = value;
      } else if (resultMode == 2) {
        maxA = 0x2710;
        minA = value;
      } else if (resultMode == 3) {
        maxA = 0x2710;
        minB = value;
      }
      if (flagA == 0) {
        minC = flagB;
      } else if (flagA == 1) {
        maxC = 0x2710;
        minC = flagB;
      }
      // Scale short dates up to the yyyymmdd range
      while (dateFrom > 0 && dateFrom < 19000101) {
        dateFrom *= 10;
      }
      while (dateTo > 0 && dateTo < 19000101) {
        dateTo *= 10;
      }
      if (flag == 1) {
        verbose = false;
      }
    }
    int windowStart = 0;
    int windowEnd = 0;
    int dataLen = state.length;
    for (int j = 0; j < 7; j++) {
      workState.data[j] = state.data[j];
    }
    double[] errors = workState.ensureSeries(0xd, dataLen);
    double[] plot = workState.data[1];
    // Rows dated before dateFrom get NaN errors, and windowStart ends on the last such row.
    // windowEnd is the last row dated before dateTo. With no dateTo, the loop stops at the first
    // row inside the range.
    if (dateFrom > 0 || dateTo > 0) {
      double[] dates = workState.data[0];
      for (int j = 0; j < dataLen; j++) {
        if (dateFrom > 0 && dates[j] < (double) dateFrom) {
          errors[j] = Double.NaN;
          windowStart = j;
          continue;
        }
        if (dateTo <= 0) {
          break;
        }
        if (dates[j] < (double) dateTo) {
          windowEnd = j;
        }
      }
      if (IndicatorRunner.currentDate == 0) {
        IndicatorRunner.currentDate = (int) Config.getSetting(Config.CURRENT_DATE);
      }
      if (windowEnd > 0) {
        dataLen = windowEnd;
      }
    }
    workState.length = dataLen;
    // The first pass runs with the flag set to true. Afterwards the leading nonzero entries of
    // optimized are counted as parameters: each entry indexes code, its value modulo 16 is an
    // offset, and the rest is the start of its block.
    IndicatorRunner.evaluate(
      state, workState, optimized, null, true, markersA, markersB,
      languageOrigins, code, codeLen, windowStart, dataLen, errors,
      plot, minA, minB, maxA, minC, maxC, verbose, settings);
    int paramCount = 0;
    while (paramCount < 0x10 && optimized[paramCount] != 0) {
      paramCount++;
    }
    // With no parameters the thread finishes without calling the callback.
    if (paramCount <= 0) {
      busy = false;
    } else {
      // Two decimal digits per parameter, so three parameters give 100^3 = 1,000,000 cycles.
      // bounds[j] = 100^j is the place value of digit j.
      long totalCycles = (long) MathUtil.pow(1e2, (double) paramCount);
      double bestScore = -1e2;
      int bestMinIndex = 0;
      int bestMaxIndex = 0;
      long bestCycle = -1L;
      long startTime = System.currentTimeMillis();
      callback.setPendingInfo(1, 0, null, null, 0, 0, 0);
      long[] bounds = new long[paramCount];
      for (int j = 0; j < paramCount; j++) {
        bounds[j] = (long) MathUtil.pow(1e2, (double) j);
        if (bounds[j] == 0L) {
          bounds[j] = 1;
        }
      }
      // Ordering constraints between related parameters: 1 = must grow, -1 = must shrink
      int[][] pairConstraints = null;
      // Related parameters are paired here: blocks with opcodes 2 to 6 and the same offset (6 with
      // matching words +2,+3, or 3 with matching +5,+6), or opcode-1 blocks that share offset 3
      // and words +1,+2, or offsets 4 and 5 in one block whose word +1 is 0x6c. The direction
      // comes from the current values; for example, k at 20 and j at 10 give 1, so every trial
      // must keep k above j. Equal values give 0, which adds no rule.
      for (int j = 0; j < paramCount; j++) {
        int offset = optimized[j] % 0x10;
        int paramId = optimized[j] - offset;
        int opcode = code[paramId];
        if (opcode != 1) {
          switch (opcode) {
          default:
            break;
          case 2: case 3: case 4: case 5: case 6:
            for (int k = j + 1; k < paramCount; k++) {
              int offsetK = optimized[k] % 0x10;
              if (offsetK == offset) {
                int paramIdK = optimized[k] - offsetK;
                switch (code[paramIdK]) {
                default:
                  break;
                case 2: case 3: case 4: case 5: case 6:
                  if (offset != 6 ||
                      code[paramId + 2] != code[paramIdK + 2] ||
                      code[paramId + 3] != code[paramIdK + 3]) {
                    if (offset != 3 ||
                        code[paramId + 5] != code[paramIdK + 5] ||
                        code[paramId + 6] != code[paramIdK + 6]) {
                      break;
                    }
                  }
                  if (pairConstraints == null) {
                    pairConstraints = new int[paramCount][paramCount];
                  }
                  pairConstraints[j][k] =
                    code[optimized[k]] > code[optimized[j]] ? 1 :
                    code[optimized[k]] < code[optimized[j]] ? -1 : 0;
                }
              }
            }
            break;
          }
          continue;
        }
        for (int k = j + 1; k < paramCount; k++) {
          int offsetK = optimized[k] % 0x10;
          int paramIdK = optimized[k] - offsetK;
          if (offset == 3 && offsetK == 3 &&
              code[paramIdK] == 1 &&
              code[paramId + 1] == code[paramIdK + 1] &&
              code[paramId + 2] == code[paramIdK + 2]) {
            if (pairConstraints == null) {
              pairConstraints = new int[paramCount][paramCount];
            }
            pairConstraints[j][k] =
              code[optimized[k]] > code[optimized[j]] ? 1 :
              code[optimized[k]] < code[optimized[j]] ? -1 : 0;
          } else if (paramId == paramIdK && offset == 4 &&
              offsetK == 5 && code[paramId + 1] == 0x6c) {
            if (pairConstraints == null) {
              pairConstraints = new int[paramCount][paramCount];
            }
            pairConstraints[j][k] =
              code[optimized[k]] > code[optimized[j]] ? 1 :
              code[optimized[k]] < code[optimized[j]] ? -1 : 0;
          }
        }
      }
      int failed = 0;
      // One fortieth of the cycles, e.g. 25000 for 1,000,000. Any value above 400000 drops to
      // 40000.
      long logEvery = totalCycles / 40L;
      if (logEvery > 400000L) {
        logEvery = 40000L;
      }
      long logCounter = 0L;
      long cycle = 0L;
      while (cycle < totalCycles && running) {
        // Each parameter takes two decimal digits of the cycle counter
        for (int j = 0; j < paramCount; j++) {
          // Digit j goes to the parameter counted from the end. With two parameters and cycle
          // 1234, the last gets 34 + 2 = 36 and the first 12 + 2 = 14. Parameters whose current
          // value exceeds 100 are shifted up by 100.
          int value = (int) (2L + cycle / bounds[j] % 100L);
          if (code[optimized[paramCount - 1 - j]] > 100) {
            value += 100;
          }
          trialBuffer[paramCount - 1 - j] = value;
        }
        boolean invalid = false;
        for (int j = 0; !invalid && j < paramCount; j++) {
          // The digit range reaches 101, so a parameter whose current value is at most 100 is
          // tried only from 2 to 100.
          if (trialBuffer[j] > 100 && code[optimized[j]] <= 100) {
            invalid = true;
            break;
          }
          if (pairConstraints != null) {
            for (int k = j + 1; k < paramCount; k++) {
              if ((pairConstraints[j][k] == 1 && trialBuffer[k] <= trialBuffer[j]) ||
                  (pairConstraints[j][k] == -1 && trialBuffer[k] >= trialBuffer[j])) {
                invalid = true;
                break;
              }
            }
          }
        }
        if (!invalid) {
          workState.length = dataLen;
          IndicatorRunner.evaluate(state, workState, trialBuffer,
            prevTrial, false, markersA, markersB, languageOrigins,
            code, codeLen, windowStart, dataLen, errors, plot,
            minA, minB, maxA, minC, maxC, verbose, settings);
          for (int j = 0; j < paramCount; j++) {
            prevTrial[j] = trialBuffer[j];
          }
          double minVal = workState.minValue;
          double range = workState.maxValue - minVal;
          // range == range rules out NaN, and a zero minimum is skipped to avoid division by zero.
          // For example, min 50 and max 80 score 0.6, and the sign flips when workState is dirty.
          if (range == range && minVal != 0.0) {
            if (workState.dirty) {
              range = -range;
            }
            double score = range / minVal;
            if (score > bestScore) {
              bestScore = score;
              System.arraycopy(trialBuffer, 0, bestParams, 0, trialBuffer.length);
              bestCycle = cycle;
              bestMinIndex = workState.minIndex;
              bestMaxIndex = workState.maxIndex;
            }
          }
          // Reports after every logEvery + 1 valid trials, with progress given as a percentage of
          // the cycles.
          if (logCounter++ == logEvery) {
            int progress = (int) (100L * cycle / totalCycles);
            callback.setPendingInfo(
              progress, mode,
              bestCycle >= 0L ? bestParams : null,
              optimized, bestMinIndex, bestMaxIndex, 0);
            logCounter = 0L;
          }
        } else {
          failed++;
        }
        cycle++;
      }
      // Whole seconds, raised to at least 1.
      long elapsed = (System.currentTimeMillis() - startTime) / 1000L;
      if (running) {
        if (elapsed == 0L) {
          elapsed = 1L;
        }
        if (bestCycle >= 0L) {
          for (int j = 0; j < paramCount; j++) {
            trialBuffer[paramCount - 1 - j] = (int) (2L + bestCycle / bounds[j] % 100L);
          }
        }
        // The final report gives 100% progress and the elapsed seconds, with null parameters when
        // no trial was valid.
        callback.setPendingInfo(
          0x64, mode,
          bestCycle >= 0L ? bestParams : null,
          optimized, bestMinIndex, bestMaxIndex, (int) elapsed);
      }
      busy = false;
    }
  }
}
