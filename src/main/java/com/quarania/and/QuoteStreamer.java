/*
 * Downloads quote data over HTTP on its own thread and parses the bytes as they arrive, without
 * building a string per line. run picks pollSymbols for mode 3 and downloadQuotes otherwise. Both
 * read into the shared readBuffer, keep the open stream in currentStream so stop can close it from
 * another thread, and loop only while active is true. downloadQuotes cuts lines at newlines for
 * parseLine, which indexes comma positions once and then pulls numbers with the parse field
 * helpers. pollSymbols drains pendingSymbols under lock and turns brace-ended records into
 * Instrument updates.
 */
package com.quarania.and;

import java.io.IOException;
import java.io.InputStream;
import java.util.Calendar;
import java.util.TimeZone;

//=============================================================================
// QuoteStreamer — streaming quote download & parse.
//
//   Downloads market data over HTTP and parses it in streaming fashion
//   directly into Instrument objects.
//     mode 0: bar history (CSV lines)
//     mode 1: tick history (CSV lines)
//     mode 3: polls last quotes for a batch of queued symbols
// =============================================================================
public class QuoteStreamer implements Resource, Runnable {

    /**
     * Base request address; in mode 3 the path and the symbol list are appended to it.
     */
    public String url;
    public Instrument instrument;
    public int requestId;
    /**
     * Read by run and parseLine. downloadQuotes overwrites it, setting 1 for feed type 'I' and 0
     * before the fallback attempt.
     */
    public int mode; // 0 = bars, 1 = ticks, 3 = symbol polling
    
    /**
     * Created on first request by getBytes and handed out again on later calls.
     */
    private byte[] smallBuffer, largeBuffer;

    /**
     * Chooses the parse path. 'I' triggers the tick request and entry flag 4. 'h' selects 8-digit
     * dates and entry kind 1. Any other value uses 14-digit stamps and flag 5.
     */
    public char feedType;
    public QuoteFeed settings;
    public String path;


    /**
     * The single read buffer for both download loops. A line or record longer than 8192 bytes
     * loses its first quarter when the buffer fills.
     */
    byte[] readBuffer = new byte[8192];
    /**
     * The stream being read right now, kept so stop can close it from another thread.
     */
    InputStream currentStream;
    
    /**
     * Both loops continue only while this is true; stop clears it.
     */
    public boolean active;
    
    /**
     * Symbols waiting to be requested. pollSymbols removes them only while holding lock.
     */
    public ObjectArrayList pendingSymbols;
    public Object lock;
    
    
    /**
     * Clears active, closes the stream, then polls running up to ten times, sleeping timeoutMs/10
     * each time. For 500 ms that is ten 50 ms sleeps, after which it returns even if the thread is
     * still running. If active was already false, it returns at once.
     */
    public void stop(int timeoutMs){
      if (active) {
        active = false;
        
        if (currentStream!=null){
          // The loops check active only between reads, so the stream is closed as well.
          try {currentStream.close();} catch (IOException e){};
        }
        currentStream=null;
        try {
          
          // Wait for the running download to finish
          int count = 0;
          while (running && count < 10) {Thread.sleep(timeoutMs/10); count++;}
        } catch (Exception e) {}
      }
    }
    
    // Field index of each value within a CSV line
    static int[] dailyColumns = new int[6];
    static int[] intradayColumns = new int[5];
    static {      
      // Slot 0 stays 0, so the date always comes from the first field. Bar values v1 to v5 come
      // from fields 4, 1, 2, 3 and 5, in that order.
      dailyColumns[1] = 4;
      dailyColumns[2] = 1;
      dailyColumns[3] = 2;  
      dailyColumns[4] = 3;  
      dailyColumns[5] = 5; 
      
      // Tick price, second value, flag and session come from fields 1 to 4.
      intradayColumns[1] = 1;  
      intradayColumns[2] = 2;  
      intradayColumns[3] = 3;  
      intradayColumns[4] = 4;  
    }
    
    
   
    
    /**
     * A fieldIndex from 1 to 31 jumps straight to the start stored in tokens by indexFields. Index
     * 0 parses from offset itself, and larger indexes count commas from offset. Signs and dots set
     * flags wherever they appear; other characters are skipped until a digit is seen, and then
     * they end the number. Example "-12.5": v becomes 125, dec is set to 1 at the dot and raised
     * to 10 by the digit after it, giving -125 / 10.
     */
    public static double parseDoubleField(byte[] values, int fieldIndex, int offset, int length, int[] tokens){
      // A negative offset, such as a key position that was not found, yields 0.
      if (values==null || length <=0 || fieldIndex < 0 || offset < 0) return 0.0D;
      int j=fieldIndex;
      boolean minus = false;
      boolean digit = false;
      double v = 0.0;
      double dec = 0.0;
      // tokens is read only on this branch, which is why callers without a table pass index 0.
      if (j > 0 && j < 32) offset = tokens[j];
      else {
        // Seek to field
        while (j > 0 && offset < length) {
          if (values[offset] == ',') j--;
          offset++;
        }
      }
      while (offset < length){
        char c = (char)values[offset];
        if ((c==',' || c==';')) break;
        if (c=='-' || c=='+' || c=='.') {
          if (c=='-') minus = true;
          if (c=='.') dec = 1.0;
        }
        else if (c >= '0' && c <='9'){
          digit = true;
          dec *= 10.0;
          v *=10.0;
          c-='0';
          v+=c;
        }
        else if (digit) break;
        offset++;
      }
      // dec stays 0 without a dot and is exactly 1 when no digit follows the dot, so both cases
      // return the plain integer.
      if (dec <= 1.0) {
        if (minus) return -v; else return v;
      }
      if (minus) return -v / dec; else return v / dec;
    }
    
    /**
     * Stores in tokens[j] the position just after the j-th comma, for j from 1 to 31, so field j
     * starts there; later commas are ignored. Unfilled slots get length, so a missing field parses
     * as empty and yields 0, and tokens[0] is never written. For "a,bc,d" with length 6, tokens[1]
     * is 2, tokens[2] is 5 and the rest are 6.
     */
    public static void indexFields(byte[] values, int offset, int length, int[] tokens){
      int  j=1;
      while (offset < length){
        if (values[offset]==',') {
          if (j>=32) break;
          tokens[j++] = offset+1;
        }
        offset++;
      }
      while (j<32) tokens[j++] = length;
    }
    
    /**
     * Uses the same field lookup and sign handling as parseDoubleField, but builds a long, and a
     * dot ends the number like any other non-digit after digits, so "12.9" gives 12. Values beyond
     * the long range wrap.
     */
    public static long parseLongField(byte[] values, int fieldIndex, int offset, int length, int[] tokens){
      long v = 0;
      if (values==null || length <=0 || fieldIndex < 0 || offset < 0) return v;
      boolean minus = false;
      int j=fieldIndex;
      boolean digit = false;
      if (j > 0 && j < 32) offset = tokens[j];
      else {
        // Seek to field
        while (j > 0 && offset < length) {
          if (values[offset] == ',') j--;
          offset++;
        }
      }
      while (offset < length){
        char c = (char)values[offset];
        if ((c==',' || c==';')) break;
        if (c=='-'||c=='+'){
          if (c=='-') minus = true;
        }
        else if (c >= '0' && c <='9') {
          digit = true;
          c-='0';
          v*=10;
          v+=c;
        }
        else if (digit) break;
        offset++;  
      }
      if (minus) return -v;
      else return v;
    }
    
    
    /**
     * Joins every digit of a date or time field into one number, skipping + - . : space and T, so
     * "12:30:05" gives 123005. Any other character ends the field, and no sign is applied.
     */
    public static long parseDateField(byte[] values, int fieldIndex, int offset, int length, int[] tokens){
      if (values==null || length <=0 || fieldIndex < 0 || offset < 0) return 0L;
      int j=fieldIndex;
      long v = 0;
      if (j > 0 && j < 32) offset = tokens[j];
      else {
        // Seek to field
        while (j > 0 && offset < length) {
          if (values[offset] == ',') j--;
          offset++;
        }
      }
      while (offset < length){
        char c = (char)values[offset];
        if ((c==',' || c==';')) break;
        if (c=='+' || c=='-'|| c=='.' || c==':' || c==' ' || c=='T') {
          // separators are skipped
        }
        else if (c >= '0' && c <='9'){
          c-='0';
          v*=10L;
          v+=c;
        }
        else break;
        offset++;  
      }
      return v;
    }
    
    
    
    /**
     * Reads the response body into readBuffer and passes each newline-ended line to parseLine with
     * its running line number. For feed type 'I' it makes two attempts: first a tick request
     * derived from url in mode 1, then the unchanged url in mode 0. The second attempt runs
     * whatever the first returned. An exception is printed and ends only the current attempt.
     */
    public void downloadQuotes() {
      Instrument id = instrument;
      InputStream inputStream = null;
      int reqId = requestId; 
      int maxAttempts = 1;
      String _url = url;
      String _url2 = _url;
      int lineNo,k,l;
      
      
      // Tick feed: first try the tick bar request, then the original url
      
      if (feedType=='I') {
        mode = 1;
        // Cuts everything from "&StartTime=" on, swaps the method name, and appends a 64-record
        // limit, a request id one above requestId, and CSV and compression options.
        int idx = url.indexOf("&StartTime=");
        if (idx > 0) _url2 = url.substring(0, idx);
        _url2 = _url2.replace("GetMinBars.", "GetTickBars.");
        _url2 = _url2+"&MaxRecs=64"+"&RequestID="+(reqId+1)+"&ResponseType=CSV&Compress=1";
        
        maxAttempts = 2;
      }
      
      
      for (int attempt=0; attempt < maxAttempts; attempt++){
        
        lineNo = 0;
        // The first attempt uses the derived request and the later one uses the original url.
        _url2 = (attempt == 0 ? _url2 : _url);
      
        try {
          
          Connector connector = Connector.openWith(_url2, 1, 180000, 180000, 0);
          connector.setHeader("Accept-Encoding", AppConstants.settingKeys[0x39]);
          // The extra header name and value come from config entries 7 and 8, and are set only
          // when the array is long enough to hold both.
          if (settings.config.length > 8) {
            connector.setHeader(settings.config[7], settings.config[8]);
          }
  
          inputStream = connector.openInput(this);
          
          if (inputStream != null){
            
            currentStream = inputStream;
            // The state for the instrument's type is fetched once per attempt and can override the
            // time base below.
            Order state = Config.engine.getState(instrument.typeIndex);
            byte[] _buffer = readBuffer;
            int bufferSize = _buffer.length;
            k = 0;
            int[] tokens = new int[32];
            int offset = 0;
            int bytesRead;
            
            while (active){
              
              // Calc current read space
              int toRead = bufferSize - offset;
                            
              // Attempt to read..
              bytesRead = inputStream.read(_buffer, offset, toRead);
              if (bytesRead == 0) continue;
              if (bytesRead == -1) {
                currentStream=null;
                break;
              }
            
              long now = Config.now();
              // timeBase, the day parseLine uses to filter tick stamps, comes from
              // instrument.values[0] unless the state holds a different nonzero value; it is
              // recomputed after every read.
              long timeBase = (long)(instrument == null ? 0.0 : instrument.values[0]);
              if (state != null){
                int tb = (int) state.getNumberOrZero(0);
                if (tb!=0 && tb!=timeBase) timeBase = tb;
              }
            
              // Only the newly read bytes are scanned. k marks the start of the unfinished line,
              // so a line split across reads is completed when its newline arrives.
              for (l=0;l<bytesRead;l++){
                if (_buffer[offset+l]!='\n') continue;
              
                // Have line
                parseLine(_buffer, k, offset+l-k, _url2, lineNo, id, timeBase, now, tokens);
                k = offset+l+1;
                lineNo++;
              }
              offset+=bytesRead;
              // Engine.nextSequence is bumped and stored as the instrument's segment after every
              // read, even one without a complete line.
              id.setSegment(Engine.nextSequence+=1L);
              // When the last byte ended a line, the buffer restarts empty; otherwise the partial
              // line moves to the front. Example: offset 100 with the last newline at 79 gives k
              // 80, so 20 bytes move to index 0 and offset becomes 20.
              if (k>=offset) {offset=0;}
              else {
                if (k != 0) {
                  System.arraycopy(_buffer, k, _buffer, 0, offset-k);
                  offset-=k;
                }
              }
              // A buffer filled without a newline would leave no room to read, so the first
              // quarter (2048 of 8192 bytes) is dropped and 6144 are kept; that line is then
              // parsed truncated.
              if (offset>=bufferSize){
                k = (bufferSize >> 2);
                System.arraycopy(_buffer, k, _buffer, 0, bufferSize-k);
                offset = bufferSize - k;
              }
              // The pending line now starts at index 0.
              k = 0;
            }
          }
        }
        catch (Exception e) {
          e.printStackTrace();
        }
        // After the last attempt the stream is left for the close after the loop.
        if (attempt == maxAttempts-1) break;
        
        // Remove intraday mode
        mode = 0;
        if (inputStream != null){
          try {
            currentStream = null;
            inputStream.close();
            inputStream = null;
          }
          catch (IOException e) {}
        }
      }
      
      // currentStream is cleared only if it still refers to this stream.
      if (currentStream == inputStream) currentStream = null;
      if (inputStream != null){
        try {
          inputStream.close();
        }
        catch (IOException e) {
           e.printStackTrace();
        }
      }
    }
    
    
    /**
     * Indexes the line's commas once, reads the date from the first field, and lets mode decide
     * whether the line becomes a bar or a tick; other modes do nothing.
     */
    void parseLine(byte[] line, int offset, int length, String url, int offset2, Instrument instrument,  long startDate, long now, int[] tokens){
      
      // offset2 is the line number; the first two lines are skipped
      if (offset2>1){
        double v1,v2,v3,v4,v5;
        int f;
        long d,d2;
        int j2 = offset + length;
        indexFields(line, offset, j2, tokens);
        d = parseDateField(line, dailyColumns[0], offset, j2, tokens);

        switch (mode){
        case 0: // Parse bars
          // The threshold has the same digit width as the date: 8 digits for 'h', otherwise 14
          // digits of date and time. An empty or short date field falls below it.
          long minDate = feedType=='h'? 19000101L :  19000101101010L;
          if (d > minDate){
            v1 = parseDoubleField(line, dailyColumns[1], offset, j2, tokens);
            v2 = parseDoubleField(line, dailyColumns[2], offset, j2, tokens);
            v3 = parseDoubleField(line, dailyColumns[3], offset, j2, tokens);
            v4 = parseDoubleField(line, dailyColumns[4], offset, j2, tokens);
            v5 = parseDoubleField(line, dailyColumns[5], offset, j2, tokens);
            if (feedType == 'h') instrument.recordEntry(1, d, v1, v2, v3, v4, v5, 0D, 0D, true, d);
            else {
              f = feedType != 'I' ? 5 : 4;
              // Dividing by 1000000 removes the six time digits to give the day. The double
              // division keeps them as six decimal places instead.
              d2 = d / 1000000L;
              instrument.recordEntry(f, d / 1000000D, v1, v2, v3, v4, v5, 0D, 0D, true, d2);
            }
          }
          break;
        case 1: // Parse intraday ticks
          // d has six time digits after the day, so the window keeps stamps after the start of day
          // startDate and before day startDate + 131, both in that same scaled form.
          if (d > 1000000L*startDate && d < (1000000L * (startDate + 131L))){
            v1 = parseDoubleField(line, intradayColumns[1], offset, j2, tokens);
            v2 = parseDoubleField(line, intradayColumns[2], offset, j2, tokens);
            f =  (int)parseLongField(line, intradayColumns[3], offset, j2, tokens);
            // Only rows whose third value is 0 are recorded.
            if (f==0) {
              int session = (int)parseLongField(line, intradayColumns[4], offset, j2, tokens);
              
              // The last six digits are hhmmss.
              int timeOfDay = (int)(d % 1000000L);
              
              // Adjust session code
              if (  
                    instrument.type==70 
                 || instrument.type==89 
                 || instrument.type==73 
                 || instrument.type==67 
                 || instrument.type==80
                 ){
                f|=0x80;
              } else {
                if (session==QuoteFeed.sessionCodes[0]) f = 0x200;
                f = (f==0x0 ? 0x100 : (instrument.type!=70 && instrument.type!=89 ? 0x200 : f));
                f|=0x80;
              }
              
              // 10000 minus the line number gives earlier lines a larger value. Type 89 passes 0
              // as the second value, which is truncated to long.
              instrument.recordBar(timeOfDay, 10000- offset2, v1, (long)(instrument.type == 89 ? 0.0 : v2), f, 0D, 0D, 0D, 0D, 0D, d/1000000L, now, null, 0);
              instrument.setLoadStamp(Engine.nextSequence);
            }
          }
          break;
        default:
          break;
        }
      }
    }
    
    /**
     * Loops until active is false. Each pass takes a batch of queued symbols, requests them, and
     * parses the reply as records ending in closeBraceBytes, finding each value by its key inside
     * the record. When nothing is queued it sleeps 300 ms. Quote times are read in the
     * America/New_York zone, and exceptions are swallowed.
     */
    public void pollSymbols(){
      int i,j,k,l,seg,symbolPos,closePos,volumePos,sharesPos,end,bytesRead;
      TextBuilder s1 = new TextBuilder(1024);
      InputStream inputStream = null;
      Calendar cal1 = Calendar.getInstance(TimeZone.getTimeZone("America/New_York"));
      double v1,v2;
      long l1,l2;

      while (active) {
        s1.setLength(0);
        j = 0;
        synchronized (lock) {
          // Take up to 99 queued symbols
          for (i = pendingSymbols.size() - 1; i >= 0 && j < 99; i--) {
            String sym = (String)pendingSymbols.removeAt(i);
            if (sym != null) {
              if (j>0) s1.append(',');
              s1.append(sym);
              j++;
            }
          }
        }      
        // Construct actual request
        
        if (j > 0){
          try {
            // The inserts go in reverse order, so the address becomes url, then path, then "/",
            // then the comma-separated symbols.
            s1.insert(0, '/');
            s1.insert(0, path); 
            s1.insert(0, url);
            Connector connector = Connector.openWith(s1.toString(), 1, 180000, 180000, 0);
            if (settings.config.length > 8) {
              connector.setHeader(settings.config[7], settings.config[8]);
            }
            connector.setHeader("Accept-Encoding", AppConstants.settingKeys[0x39]);
            inputStream = connector.openInput(this);
            if (inputStream != null){
              
              // Parse contents properly. start with byte array read
              currentStream = inputStream;
              int offset = 0;
              byte[] _buffer = readBuffer;
              int bufferSize = _buffer.length;
              
              // Check what is encoding..
              String charset = null;
              String contentType = connector.getHeader("Content-type");
              if (contentType != null){
                // Everything after "charset=" becomes the name used to decode text fields; it
                // stays null when absent.
                k=contentType.indexOf("charset=");
                if (k < 0 ) charset = null;
                else  charset = contentType.substring(k+8).trim();
              } 
              while (inputStream != null && active){
                if (inputStream == null) bytesRead = -1;
                else bytesRead = inputStream.read(_buffer, offset, bufferSize-offset);
                if (bytesRead < 0) {
                  if (inputStream != null) inputStream.close();
                  inputStream = null;
                  currentStream = null;
                  break;
                }
                offset+=bytesRead;
                
                k = 0;
                Engine cs1 = Config.engine;
                long now = Config.now();
                  
                // Handles each complete record in the buffer; a record without its terminator
                // waits for more bytes.
                while (offset> k && active){
                  end = Config.findKey(_buffer, k, offset, AppConstants.closeBraceBytes, false, false);
                  if (end < 0) {
                    break; // wait for the rest of the record
                  }
                  
                  // Keys are searched only between k and end, so neighbouring records are not
                  // mixed. A record lacking the last price or symbol key stops parsing for this
                  // read.
                  l = Config.findKey(_buffer, k, end, AppConstants.lastKeyBytes, false, true);
                  seg = Config.findKey(_buffer, k, end, AppConstants.lastTimeKeyBytes, false, true);
                  symbolPos = Config.findKey(_buffer, k, end, AppConstants.symbolKeyBytes, false, true);
                  closePos = Config.findKey(_buffer, k, end, AppConstants.closeKeyBytes, false, true);
                  volumePos = Config.findKey(_buffer, k, end, AppConstants.volumeKeyBytes, false, true);
                  if (l < 0 || symbolPos < 0) break;
                  
                  // Null token tables with index 0 make the parsers start exactly at the found key
                  // positions; a missing key gives -1 and so 0.
                  v1 = parseDoubleField(_buffer, 0, l, end, null);
                  v2 = parseDoubleField(_buffer, 0, closePos, end, null);
                  l2 = parseLongField(_buffer, 0, volumePos, end, null);
                  sharesPos = Config.findKey(_buffer, k, end, AppConstants.sharesKeyBytes, false, true);
                  l1 = parseLongField(_buffer, 0, sharesPos, end, null);
                    
                  // Only records with a nonzero last price are applied.
                  if (v1==v1 && v1!=0.0D) {
                    String symbol = Config.parseStringField(_buffer, 0, symbolPos, end, null, charset);
                    if (symbol != null && symbol.length() > 0){
                      
                      // Drops the leading backslash of an escaped slash.
                      if (symbol.startsWith("\\/")) symbol = symbol.substring(1);
                        
                      int date = (int) cs1.getStateValue(1);
                      int quoteDate = 0;
                      int time;
                      // The quote time is used only when the engine date lies in this range;
                      // otherwise time stays 0.
                      if (date > 20010101 && date < 40010101) {
                        // If we have correct date => attempt to obtain quote time
                        long quoteTime = parseLongField(_buffer, 0, seg, end, null);
                        if (quoteTime != 0L){
                          // quoteTime is taken as epoch milliseconds.
                          cal1.setTimeInMillis(quoteTime);
                          quoteDate = (int) Config.toDateValue(cal1);
                          // A quote from a day before the engine date gets time 0 and uses its
                          // last price as the close too.
                          if (quoteDate < date) {
                             time = 0;
                             v2 = v1;
                          }
                          else {
                            // Example: 14:35 gives 143500; seconds are dropped.
                            time = cal1.get(Calendar.HOUR_OF_DAY) * 10000
                             + cal1.get(Calendar.MINUTE) * 100;
                          }
                        }
                        else time = 0;
                      }
                      else time = 0;
                      
                      if (QuoteFeed.traceSymbol!=null && QuoteFeed.traceSymbol.equals(symbol)) {
                        System.out.println("JS: "+symbol+" "+quoteDate+" "+time+" "+v1+","+v2+","+l2+" "+l1+" "+new String(_buffer, k, end-k));
                      }
                      // Resolve
                      Instrument id = AppConstants.resolveSymbol(1, symbol, Config.engine, settings.currentState, null, 0.0, 0.0);
                      if (id != null){
                      // Update
                        if (l1 !=0L){
                          // The shares value is stored only while stats[8] is still 0.
                          if (id.stats[8] == 0.0) id.stats[8] = l1;
                        }
                        id.updatePrices(v1, l2, 0D, v2);
                        
                        synchronized (Engine.lock){
                          // Changes are recorded while holding Engine.lock.
                          cs1.recordChanges(id.typeIndex, id.name, Engine.CODE_SJ, 2, now);
                        }
                        if (id.values[12]==0.0D && v1==v1 && v1!=0.0D) id.values[12] = v1; // Close update
                        
                        // values[30] is cleared and values[32] set to NaN when values[30] is set
                        // and either equals the last price, or barTime is before 93000 and time
                        // before 40000. Otherwise it is cleared when it equals values[12] and time
                        // is before 40000 or after 160000.
                        if (id.values[30]!=0.0D && (settings.barTime < 93000 && time < 40000 || id.values[30]==v1)) {
                          id.values[30] = 0.0D;
                          id.values[32] = Double.NaN;
                        }
                        else {
                          if (id.values[12]==id.values[30] && (time < 40000 || time > 160000)) {
                            id.values[30] = 0.0D;
                            id.values[32] = Double.NaN;
                          }
                        }
                        
                        // Detect caption
                        if (id.label == null){
                          // The security name is parsed only while the instrument has no label;
                          // once a label is set, this step is skipped.
                          String caption = Config.parseStringField(_buffer, 0, Config.findKey(_buffer, k, end, AppConstants.securityNameKeyBytes, false, true), end, null, charset);
                          if (caption != null && caption.length()>0) {
                            id.label = caption;
                            id.fields[1] = caption;
                            Config.engine.setAlias(id.typeIndex, id.name, id.label);
                          }
                        }
                        
                        if (id.notifyStart) {
                          // Types 70 and 89 apply the bar at any time; others only from
                          // QuoteFeed.openTime on.
                          if (id.type == 70 || id.type == 89 || time >= QuoteFeed.openTime){
                            id.applyBar(id.values, 1, true, (int)id.values[0]);
                          }
                        }
                      
                        // Data received
                        id.setLoadStamp(Engine.nextSequence);
                        id.setSegment(Engine.nextSequence+=1L);
                      }
                    }
                  }
                  
                  // The next record search starts at end.
                  k = end;
                 }
                 
                 // Same compaction as in downloadQuotes: unconsumed bytes move to the front, and a
                 // full buffer drops its first quarter.
                 if (k>=offset) {offset=0;}
                 else {
                   if (k != 0) {
                     System.arraycopy(_buffer, k, _buffer, 0, offset-k);
                     offset-=k;
                   }
                 }
                 if (offset>=bufferSize){
                   end = (bufferSize >> 2);
                   System.arraycopy(_buffer, end, _buffer, 0, bufferSize-end);
                   offset = bufferSize - end;
                 }
               }
             }
        }
        catch (Exception e) {}
          
          
          // Done send...
          if (inputStream != null){
            try {
              if (currentStream == inputStream) currentStream = null;
              inputStream.close();
              inputStream = null;
            }
            catch (IOException e){}
          }
        } 
        else {
          try {Thread.sleep(300L);} catch (Exception e) {} // Nothing queued
        }
      }
      if (currentStream == inputStream) currentStream = null;
      if (inputStream != null){
        try {
          inputStream.close();
        }
        catch (IOException e) {
           e.printStackTrace();
        }
      }
    }
    
    
    
    @Override
    public ZlibInflater getSource() {
      // This streamer supplies no inflater source.
      return null;
    }

    @Override
    public byte[] getBytes(int bufferIndex) {
      byte[] buf = null;
      // Index 6 gets an 8192-byte buffer and 7 a 1024-byte one, each created once and reused; any
      // other index yields null.
      switch (bufferIndex) {
        case 6:
          if (largeBuffer==null) largeBuffer = new byte[8192];
          buf = largeBuffer;break;
        case 7:
          if (smallBuffer==null) smallBuffer = new byte[1024];
          buf = smallBuffer;break;
      }
      return buf;
    }

    /**
     * True while run executes; stop polls it to wait for the thread to end.
     */
    boolean running;
    @Override
    public void run() {
      running = true;
      // Mode 3 selects symbol polling; every other value selects the quote download.
      if (mode==3){
        pollSymbols();
      }
      else {
        downloadQuotes();
      }
      running = false;
    }

}
