package com.quarania.and;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;

public class TokenInputStream extends InputStream {

  // Input
  protected  InputStream source;
  TextBuilder               trace;

  // Output - if set then data will be copied from the internal buffer to sink continuously
  public  OutputStream  sink;
  
  private byte[]    buf;
  private int       fillEnd;          // end of the bytes read into buf
  private int       pos;              // next byte to read in buf -- if pos == dataEnd then need to call fill()
  /**
   * tokenStart also serves as the mark for mark() and reset(). fill() keeps every byte from it
   * onward.
   */
  private int       tokenStart;       // start of current token or mark, -1 if none
  private boolean   tokenValid;       // a field token is available for reading
  private boolean   exhausted;        // set when the requested field could not be found
  private int       dataEnd;          // end of valid data in buf
  
  /**
   * inTag is set between '<' and '>'. eof is set when the last fill reached the end of the source.
   */
  private boolean   inTag,eof;
  private int       markRemaining;
  /**
   * Last byte consumed by the scanners, 0 before any. It decides whether a quote opens a quoted
   * value.
   */
  private int       prevByte;
  
  private boolean   inQuote;
  private int       quoteCount;
  /**
   * Quoted text longer than this many bytes is treated as unquoted from there on.
   */
  private int       quoteLimit            = 8 * 1024;
  
  public  byte       rowSep,fieldSep;
  private String    charset;
  public  Engine      converter;
  public  int       mode;
  public  LongNumericRecord        values;

  /**
   * buf is replaced when it must grow, so the caller's array may stop being used. Rows are split
   * by ';' and fields by ',' unless changed.
   */
  public TokenInputStream(InputStream in,byte[] buf,String encoding,Engine converter){
    super();
    source                  = in;
    this.buf                = buf;
    this.charset            = encoding;
    this.values             = new LongNumericRecord(80);
    this.tokenStart         = -1;
    this.fillEnd            = 0;
    this.dataEnd            = 0;
    this.pos                = 0;
    this.rowSep             = ';';
    this.fieldSep           = ',';
    this.converter          = converter;
    this.mode               = Globals.debugMode;
  }
  
  // Attempt to find a token in the shared cache and use it to avoid duplication of strings
  private String internString(byte[] b,int productOff,int productLen,byte[] config) throws UnsupportedEncodingException {
    // Only fields under 15 bytes are cached, so length plus bytes always fits the 16-byte slot.
    // Longer fields, or a null config, are decoded each time.
    if(productLen < 15 && config != null){
      int count         = Engine.internCount;
      for(int entry = 0; entry < count; entry++){
        int arrayOff = entry << 4;
        // The length byte is compared first, so only equal-length entries are compared byte by
        // byte.
        if(config[arrayOff] == productLen && productLen > 0){
          int i1;
          for(i1 = 0; i1 < productLen; i1++){
            if (config[++arrayOff] != b[productOff + i1]) break;
          }
          if(i1 == productLen){
            return Engine.stringPool[entry];  // it is fine to return a shared String here
          }
        }
      }
      // The scan above runs without the lock; the count is read again under the lock before a new
      // entry is appended.
      if(count < Engine.stringPool.length){
        // Lock the cache array to protect it
        synchronized (Engine.stringPool){
          // Double check that no-one else has added an entry while waiting for lock
          count      = Engine.internCount;
          if(count < Engine.stringPool.length){
            String token            = TextUtil.decode(b,productOff,productLen);
            Engine.stringPool[count]        = token;
            int arrayOff     = count << 4;
            // The entry's bytes are written before internCount is incremented, so the count never
            // covers an entry that is still empty.
            config[arrayOff] = (byte)productLen;
            for(int i1 = 0; i1 < productLen; i1++){
              config[arrayOff + 1 + i1] = b[productOff + i1];
            }
            Engine.internCount++;
            return token;
          }
        }
      }
    }
    return TextUtil.decode(b,productOff,productLen); 
  }
  
  //
  // Attempt to read more data into the buffer
  //
  
  private void fill() throws IOException {
    // Unread bytes remain, so nothing is moved or read.
    if(pos < dataEnd){
      return;
    }
    // A token or mark is open. Bytes from tokenStart onward are kept, and every offset is shifted
    // down by tokenStart. For example, with tokenStart 100 and fillEnd 150, 50 bytes move to
    // offset 0 and pos drops by 100.
    if(tokenStart > 0){
      // Move the data from the token start to the beginning of the buffer
      int keepCount = fillEnd - tokenStart;
      if(keepCount > 0){
        System.arraycopy(buf,tokenStart,buf,0,keepCount);
      }
      pos           -= tokenStart;
      dataEnd       -= tokenStart;
      fillEnd        = keepCount;
      tokenStart     = 0;
    }
    else if(tokenStart < 0 && pos > 0){
      // Move the unread data to the beginning of the buffer
      int keepCount = fillEnd - pos;
      if(keepCount > 0){
        System.arraycopy(buf,pos,buf,0,keepCount);
      }
      dataEnd       -= pos;
      fillEnd        = keepCount;
      pos            = 0;
    }
    else if (tokenStart == 0 && pos > 0 && fillEnd == buf.length){
      // Create new buffer for the incoming data
      byte[] buf3   = new byte[buf.length + 1024];
      System.arraycopy(buf,0,buf3,0,buf.length);
      buf           = buf3;
      // Now retry the fill
      fill();
      return;
    }
    int maxLength  = 0;
    // eof is cleared on every fill, so a source that returns data after an end signal is read
    // again.
    eof           = false;
    // Loops until at least one byte arrives, the end is reached, or the buffer has no room left.
    while(!eof && maxLength == 0 && buf.length > fillEnd){
      int space = buf.length - fillEnd;
      int bytesRead = source.read(buf,fillEnd,space);
      if(bytesRead > 0){
        // Trace the received text when running in debug mode 3
        if(this.mode == 3 && Globals.debugMode == 3 && bytesRead > 1){
          if(this.trace == null){
            this.trace = new TextBuilder();
          }
          this.trace.setLength(0);
          this.trace.append(TextUtil.decode(buf,fillEnd,bytesRead));
          Globals.tracer.trace(this.trace,this.charset,bytesRead);
        }
        // The sink receives every byte in the order it was read, including bytes read one at a
        // time below.
        if(this.sink != null){
          this.sink.write(buf,fillEnd,bytesRead);
        }
        fillEnd           += bytesRead;
        maxLength          = bytesRead;
        Globals.bytesReceived          += bytesRead;
      }
      else if (!eof){
        // A zero-length read is not treated as the end. The code waits, then blocks on a
        // single-byte read.
        if(bytesRead == 0){
          // Try to read a character
          Globals.waitForData();
          int single = source.read();
          if(single >= 0){
            Globals.bytesReceived++;
            buf[fillEnd++]          = (byte)single;
            if(this.sink != null){
              this.sink.write(buf,fillEnd - 1,1);
            }
            maxLength               = 1;
          }
          else {
            // -1 means EOF
            eof                     = true;
          }
        }
        else {
          eof                       = true;
        }
      }
      // dataEnd follows fillEnd after every attempt, so all bytes read become readable.
      dataEnd           = fillEnd;
    }
  }
  
  //
  // Try to find the specified number of fields
  //
  int findField(int fieldNum,int searchStart) throws IOException {
    if(!tokenValid){
      if(!advanceField()){
        return -1;
      }
    }
    int cpos           = searchStart;
    if(cpos < this.tokenStart){
      cpos             = this.tokenStart;
    }
    byte[] buf3         = this.buf;
    int unbounded       = 0;
    byte inQC      = 0;
    // Count the field separators outside of quotes until the requested field starts
    while(fieldNum > 0 && cpos < this.pos - 1){
      
      byte b0           = buf3[cpos];
      if(inQuote && b0 == '\n' && this.prevByte != '\\'){
        inQuote        = false;
      }
      // A quote opens only at the start of a field, and closes only when a separator or the end
      // follows it. Quotes inside text such as O'Brien do not toggle. For example, with a,'x,y',b
      // and fieldNum 2, the quoted comma is not counted and the result is the offset of b.
      if(b0=='\'' || b0=='\"'){
        if(unbounded == 0){
          // Open the unbounder if needed
          if(inQC == this.fieldSep || inQC == this.rowSep || inQC == 0){
            unbounded             = 1;
          }
        }
        else {
          // Close the unbounder if needed
          byte b2         = -1;
          if(cpos + 1 <= this.pos - 1){
            b2            = buf3[cpos + 1];
          }
          if(b2 == this.fieldSep || b2 == this.rowSep || b2 == -1){
            unbounded             = 0;
          }
        }
      }
      if(unbounded == 0 && b0 == this.fieldSep){
        fieldNum--;
      }
      cpos++;
      inQC             = b0;
    }
    // exhausted records whether the requested field was found. The row readers stop on it.
    if(fieldNum > 0){
      // Did not find field
      exhausted         = true;
      return -1;
    }
    exhausted         = false;
    return cpos;
  }
      
  //    
  // The following methods operate on the current field and call advanceField() when no field is available.
  //    
  public String readString(int startOffset) throws IOException {
    String result         = null;
    // Make sure parsing is at the right row
    int fStart            = -1;
    // Field 0 is the current token's start. Any other field is counted from the token start.
    if(startOffset == 0 && (this.tokenValid || this.advanceField())){
      fStart              = this.tokenStart;
    }
    else {
      fStart              = this.findField(startOffset,0);
    }
    if(fStart >=0 ){
      result              = this.readTokenAt(fStart);
    }
    return result;
  }
  //
  // String reader that gets strings from an internal cache to minimize use of memory
  //
  public String readStringCached(int startOffset,byte[] config) throws IOException {
    String result         = null;
    // Make sure parsing is at the right row
    int fStart            = -1;
    if(startOffset == 0 && (this.tokenValid || this.advanceField())){
      fStart              = this.tokenStart;
    }
    else {
      fStart              = this.findField(startOffset,0);
    }
    if(fStart >=0 ){
      byte[] buf3           = this.buf;
      int unbounded         = 0;
      byte inQC        = 0;
      // Find the end of the requested field
      int cpos              = fStart;
      while(cpos < this.pos - 1){
        byte b0             = buf3[cpos];
        if(b0=='\'' || b0=='\"'){
          if(unbounded == 0){
            // Open the unbounder if needed
            if(inQC == this.fieldSep || inQC == this.rowSep || inQC == 0){
              unbounded             = 1;
            }
          }
          else {
            // Close the unbounder if needed
            byte b2         = -1;
            if(cpos + 1 < this.pos - 1){
              b2            = buf3[cpos + 1];
            }
            if(b2 == this.fieldSep || b2 == this.rowSep || b2 == -1){
              unbounded             = 0;
            }
          }
        }
        // Break at field separator if outside of quotes
        if(unbounded == 0 && b0 == this.fieldSep){
          break;
        }
        cpos++;
        inQC           = b0;
      }
      // Found token
      if(cpos > fStart){
        int fS        = fStart;
        int fE        = cpos;
        // Only a leading single quote is stripped. A field that starts with a double quote keeps
        // its quotes.
        if(buf3[fS] == '\''){
          fS++;
          if(buf3[fE - 1] == '\''){
            fE--;
          }
        }
        // NULL check
        if(fE - fS == 4 && buf3[fS]=='n' && buf3[fS+1]=='u' && buf3[fS+2]=='l' && buf3[fS+3]=='l'){
          result            = null;
        }
        else if (fE > fS){
          if(fE - fS == 1 && buf3[fS]=='0'){
            result          = "0";
          }
          else if(fE - fS == 2 && buf3[fS]=='.' && buf3[fS+1]=='0'){
            result          = ".0";
          }
          else if(fE - fS == 3 && buf3[fS]=='0' && buf3[fS+1]=='.' && buf3[fS+2]=='0'){
            result          = "0.0";
          }
          else if(config == null){
            result          = TextUtil.decode(buf3,fS,fE - fS);
          }
          else {
            result          = this.internString(buf3,fS,fE - fS,config);
          }
        }
        else {
          result            = "";
        }
      }
      else {
        result        = null;
      }
    }
    return result;
  }
  //
  // Try to advance to tag - ignore everything else - return true if found a tag
  //
  public boolean advanceToTag() throws IOException {
    if(this.converter != null && this.converter != Config.engine){
        return false;
    }
    boolean tagFound    = false;
    // The previous tag is abandoned. tokenStart moves to pos so fill() keeps only bytes from here
    // on.
    if(this.inTag){
        // if we are currently in tag, then any "field" value obviously will not be relevant.
        // truncate the value and start searching new tag...
        this.tokenValid   = false;
        this.tokenStart   = this.pos;    
    }
    while(!this.eof){
      int c2            = 0;
      if(this.pos < this.dataEnd){
        c2         = this.buf[this.pos++] & 0xFF;
      }
      else {
        c2         = this.read();
      }
      if(c2 == -1){
        break;
      }
      if(this.inQuote && c2 == '\n' && this.prevByte != '\\'){
        this.inQuote   = false;
      }
      if(c2 == '\'' || c2 == '\"'){
        // String token delimiter: stop at the end of the field if needed
        if(!this.inQuote){
          // Open the unbounder if needed
          if(this.prevByte == this.fieldSep || this.prevByte == this.rowSep || this.prevByte == '>' || this.prevByte == '\n' || this.prevByte == 0){
            this.inQuote   = true;
          }
        }
        else {
          // Close the unbounder if needed
          if(this.pos >= this.dataEnd){
            this.fill();
          }
          if(this.pos >= this.dataEnd){
            this.prevByte  = -1;
          }
          else {
            this.prevByte  = this.buf[this.pos] & 0xFF;
          }
          if(this.prevByte == this.fieldSep || this.prevByte == this.rowSep || this.prevByte == '<' || this.prevByte == '\n' || this.prevByte == -1){
            this.inQuote = false;
          }
        }
      }
      this.prevByte    = c2;
      if(this.inQuote){
        // A quote still open after quoteLimit bytes, which is 8192 by default, is forced closed.
        // An unbalanced quote therefore cannot hide the tags after it.
        if(++this.quoteCount >= this.quoteLimit){
          this.inQuote = false;
        }
        else {
          continue;
        }
      }
      this.quoteCount    = 0;
      if(c2 == '<'){
        this.inTag        = true;
        this.tokenValid   = false;
        // tokenStart points just past '<'. fill() keeps bytes from there, so the tag survives a
        // refill.
        this.tokenStart   = this.pos;
      }
      else if(this.inTag){
        if(c2=='>'){
          this.tokenValid    = false;
          this.inTag         = false;
          tagFound      = true;
          break;
        }
      }
    }
    return tagFound;
  }
  
  /**
   * Variant of advanceToTag: only double quotes count, and any double quote opens or closes quoted
   * text regardless of the bytes around it.
   */
  public boolean advanceToTagSimple() throws IOException {
    if(this.converter != null && this.converter != Config.engine){
      return false;
    }
    
    boolean tagFound    = false;
    if(inTag){
      // if we are currently in tag, then any "field" value obviously will not be relevant.
      // truncate the value and start searching new tag...
      tokenValid   = false;
      tokenStart   = pos;    
    }
    
    while(!eof){
      int c2            = 0;
      if(pos < dataEnd){
        c2         = buf[pos++] & 0xFF;
      }
      else {
        c2         = read();
      }
      if(c2 == -1){
        break;
      }
      if(inQuote && c2 == '\n' && prevByte != '\\'){
        inQuote   = false;
      }
      if(c2 == '\"'){
        // String token delimiter: stop at the end of the field if needed
        if(!inQuote){
          // Open the unbounder if needed
          inQuote   = true;
        }
        else {
          // Close the unbounder if needed
          if(pos >= dataEnd){
            fill();
          }
          if(pos >= dataEnd){
            prevByte  = -1;
          }
          else {
            prevByte  = buf[pos] & 0xFF;
          }
          inQuote = false;
        }
      }
      prevByte    = c2;
      if(inQuote){
        if(++quoteCount >= quoteLimit){
          inQuote = false;
        }
        else {
          continue;
        }
      }
      quoteCount    = 0;
      if(!inQuote){
        if(c2 == '<'){
          inTag        = true;
          tokenValid   = false;
          tokenStart   = pos;
        }
        else if(inTag){
          if(c2=='>'){
            tokenValid    = false;
            inTag         = false;
            tagFound      = true;
            break;
          }
        }
      }
    }
    return tagFound;
  }

  // Return true if the token is the right closing tag
  public boolean isClosingTag(char name){
    if(!tokenValid && tokenStart >= 0 && pos - tokenStart == 3 && buf[tokenStart] == '/' && buf[tokenStart + 1] == name){
      return true;
    }
    return false;
  }

  //
  // Check if the current tag starts with the specified name followed by a space or the tag end
  //
  public boolean matchesTag(String tag){
    // tokenValid false with a set tokenStart means the current token is a tag, not a field.
    if(!tokenValid && tokenStart >= 0){
      int len               = pos - tokenStart - 1;
      int tagLen            = tag.length();
      byte[]  b             = buf;
      if(len >= tagLen && (len <= tagLen || b[tokenStart + tagLen] == ' ')){
        for(int ptr = 0; ptr < tagLen; ptr++){
          if(b[tokenStart + ptr] != tag.charAt(ptr)) return false;
        }
        return true;
      }
    }
    return false;
  }

  //
  // Check if the current tag starts with the specified bytes followed by a space or the tag end
  //
  public boolean matchesTag(byte[] tag){
    if(!tokenValid && tokenStart >= 0){
      int len               = pos - tokenStart - 1;
      int tagLen            = tag.length;
      byte[]  b             = buf;
      if(len >= tagLen && (len <= tagLen || b[tokenStart + tagLen] == ' ')){
        for(int ptr = 0; ptr < tagLen; ptr++){
          if(b[tokenStart + ptr] != tag[ptr]) return false;
        }
        return true;
      }
    }
    return false;
  }
  
  /**
   * Reads the current row into row, advancing first only when no field token is held. Up to
   * row.numbers.length fields are read. Because the token stays valid, a second call reads the
   * same row again.
   */
  public boolean readRecord(Order row) throws IOException {
    if(this.converter != null && this.converter != Config.engine){
      return false;
    }
    row.clearValues();
    if(tokenValid || advanceField()){
      int indexCount             = row.indices == null? 0 : row.indices.length;
      int numberCount            = row.numbers == null? 0 : row.numbers.length;
      // Make sure parsing is at the right row
      int fStart                 = findField(0,0);
      // Read all values in the row
      int i                      = 0;
      // A field that is not numeric, and not flagged in indices, is stored in row.strings.
      // row.strings must then be at least as long as row.numbers.
      while(fStart >= 0 && !exhausted && i < numberCount){
        // Fields marked in indices are read as strings only
        boolean doReadString    = i < indexCount && row.indices[i] != 0;
        if(!doReadString){
          double dv2             = parseDoubleAt(fStart);
          row.numbers[i]         = dv2;
          if(exhausted){
            break;
          }
          // Keep the text of values that are not numbers
          doReadString           = dv2 != dv2 && !row.active;
        }
        if(doReadString){
          // Read the value as a string
          String value          = readTokenAt(fStart);
          if(i < numberCount){
            row.fields[i]       = value;
          }
        }
        // Advance to position before/after the field separator if needed
        if(!exhausted && i < numberCount - 1){
          fStart           = findField(1,fStart);
        }
        i++;
      }
    }
    return tokenValid;
  }
  
  /**
   * Works on the current token without advancing. Strings are stored from segment offset onward,
   * up to row.size2() fields.
   */
  public boolean readRecordAt(Order row,int offset) throws IOException {
    if(this.converter != null && this.converter != Config.engine){
      return false;
    }
    row.clearStrings();
    // Make sure parsing is at the right row
    int fStart         = findField(0,0);
    int stringArraySize        = row.size2();
    // Read all string values in the row
    int i          = 0;
    while(fStart >= 0 && !exhausted && i < stringArraySize){
      // Read the value as a string
      String value          = readTokenAt(fStart);
      row.setSegment(i+offset,value);
      // Advance to position before/after the field separator if needed
      if(!exhausted && i < stringArraySize - 1){
        fStart           = findField(1,fStart);
      }
      i++;
    }
    return tokenValid;
  }

  /**
   * Absent fields keep the cleared defaults below: null strings, NaN numbers and 0 longs.
   */
  public boolean readValues(LongNumericRecord values) throws IOException {
    if(this.converter != null && this.converter != Config.engine){
      return false;
    }
    
    int i;
    //
    // Clean up existing values
    //
    int stringArraySize        = values.fields == null? 0 : values.fields.length;
    for(i = 0; i < stringArraySize; i++){
      values.fields[i]          = null;
    }
    int numberArraySize          = values.numbers == null? 0 : values.numbers.length;
    for(i = 0; i < numberArraySize; i++){
      values.numbers[i]          = Double.NaN;
    }
    int longArraySize         = values.longs == null? 0 : values.longs.length;
    for(i = 0; i < longArraySize; i++){
      values.longs[i]            = 0;
    }
    //
    // Start reading the values
    //
    if(tokenValid || advanceField()){
      int numArraySize         = values.indices == null?0 : values.indices.length;
      int fieldCount        = values.numbers == null? 0 : values.numbers.length;
      // Make sure parsing is at the right row
      int fStart         = findField(0,0);
      // Read all values in the row
      i          = 0;
      while(fStart >= 0 && !exhausted && i < fieldCount){
        // Fields marked in indices are read as strings only
        boolean doReadString    = i < numArraySize && values.indices[i] != 0;
        if(!doReadString){
          double dv2          = parseDoubleAt(fStart);
          values.numbers[i]         = dv2;
          if(exhausted){
            break;
          }
          // Keep the text of values that are not numbers
          doReadString          = dv2 != dv2 && !values.dirty6;
        }
        if(doReadString){
          // Read the value as a string
          String value          = readTokenAt(fStart);
          if(i < fieldCount){
            values.fields[i]       = value;
          }
        }
        // Advance to position before/after the field separator if needed
        if(!exhausted && i < fieldCount - 1){
          fStart           = findField(1,fStart);
        }
        i++;
      }
    }
    return tokenValid;
  }

  /**
   * The first numericLimit fields are parsed as longs, and the rest as doubles.
   */
  public boolean readValuesAt(LongNumericRecord values,int numericLimit) throws IOException {
    if(this.converter != null && this.converter != Config.engine){
      return false;
    }
    
    //
    // Cleanup existing values
    //
    int i;    
    int stringArraySize        = values.fields == null? 0 : values.fields.length;
    for(i = 0; i < stringArraySize; i++){
      values.fields[i]          = null;
    }
    int numberArraySize        = values.numbers == null? 0 : values.numbers.length;
    for(i = 0; i < numberArraySize; i++){
      values.numbers[i]          = Double.NaN;
    }
    int longArraySize = values.longs == null? 0 : values.longs.length;
    for(i = 0; i < longArraySize; i++){
      values.longs[i]            = 0;
    }
    //
    if(tokenValid || advanceField()){
      int numArraySize         = values.indices == null?0 : values.indices.length;
      int fieldCount         = values.numbers == null? 0 : values.numbers.length;
      // Make sure parsing is at the right row
      int fStart         = findField(0,0);
      // Read all values in the row, the first numericLimit numbers as longs
      i          = 0;
      while(fStart >= 0 && !exhausted && i < fieldCount){
        // Fields marked in indices are read as strings only
        boolean doReadString    = i < numArraySize && values.indices[i] != 0;
        if(!doReadString){
          if(i < numericLimit){
            long lv2                 = parseLongAt(fStart);
            values.longs[i]        = lv2;
            if(exhausted){
              break;
            }
            // parseLongAt returns 0 for non-numeric text, so a 0 also keeps the field's text
            // unless dirty6 is set.
            doReadString          = lv2 == 0 && !values.dirty6;
          }
          else {
            double dv2                 = parseDoubleAt(fStart);
            values.numbers[i]         = dv2;
            if(exhausted){
              break;
            }
            doReadString          = dv2 != dv2 && !values.dirty6;
          }
        }
        if(doReadString){
          // Read the value as a string
          String value          = readTokenAt(fStart);
          if(i < fieldCount){
            values.fields[i]       = value;
          }
        }
        // Advance to position before/after the field separator if needed
        if(!exhausted && i < fieldCount - 1){
          fStart           = findField(1,fStart);
        }
        i++;
      }
    }
    return tokenValid;
  }
    
  /**
   * Always advances to the next row first, even when a token is held. The value slot for a field
   * that ends the row is left unchanged.
   */
  public boolean readDoubles(double[] values,int offset,int maxFields) throws IOException {
    if (advanceField()) {
      // Make sure parsing is at the right row
      int fStart         = findField(0,0);
      // Read all numeric values in the row
      int i          = 0;
      while(fStart >= 0 && !exhausted && i < maxFields){
        // Read the value as a double
        double dv2         = parseDoubleAt(fStart);
        if(exhausted){
          break;
        }
        values[offset + i] = dv2;
        // Advance to position before/after the field separator if needed
        if(!exhausted && i < maxFields - 1){
          fStart           = findField(1,fStart);
        }
        i++;
      }
    }
    return tokenValid;
  }

  public boolean readDoublesMixed(double[] values,int offset,int maxFields,int[] numberIfTrue) throws IOException {
    if (advanceField()) {
      int numberIfActive = numberIfTrue == null? 0 : numberIfTrue.length;
      // Make sure parsing is at the right row
      int fStart         = findField(0,0);
      // Read all values in the row
      int i          = 0;
      while(fStart >= 0 && !exhausted && i < maxFields){
        // A flagged field stores the code of its first byte. For example, B gives 66.0, and an
        // empty or null field gives 0.
        if(i < numberIfActive && numberIfTrue[i] != 0){
          // Store the first byte of the field
          int v0            = readByteAt(fStart);
          values[offset + i]        = v0;
        }
        else {
          double dv2         = parseDoubleAt(fStart);
          values[offset + i]        = dv2;
        }
        // Advance to position before/after the field separator if needed
        if(!exhausted && i < maxFields - 1){
          fStart           = findField(1,fStart);
        }
        i++;
      }
    }
    return tokenValid;
  }

  public boolean readStrings(String[] values,int offset,int maxCount) throws IOException {
    if (advanceField()) {
      // Make sure parsing is at the right row
      int fStart         = findField(0,0);
      // Read all string values in the row
      int i          = 0;
      while(fStart >= 0 && !exhausted && i < maxCount){
        // Read the value as a string
        String value          = readTokenAt(fStart);
        values[offset + i] = value;
        // Advance to position before/after the field separator if needed
        if(!exhausted && i < maxCount - 1){
          fStart           = findField(1,fStart);
        }
        i++;
      }
    }
    return tokenValid;
  }

  /**
   * Does not advance. Reads only the current token, from startPos, or from the token start if
   * startPos is earlier.
   */
  public boolean readStringsAt(String[] values,int startPos,int offset,int maxCount) throws IOException {
    if(this.tokenValid){
      // Make sure parsing is at the right row
      int fStart         = findField(0,startPos);
      // Read all string values in the row
      int i          = 0;
      while(fStart >= 0 && !exhausted && i < maxCount){
        // Read the value as a string
        String value          = readTokenAt(fStart);
        values[offset + i] = value;
        // Advance to position before/after the field separator if needed
        if(!exhausted && i < maxCount - 1){
          fStart           = findField(1,fStart);
        }
        i++;
      }
    }
    return this.tokenValid;
  }

  public boolean readStringsAndDoubles(String[] strings,double[] values,int offset,int maxCount,int [] numberIfTrue) throws IOException {
    if (advanceField()) {
      // Make sure parsing is at the right row
      int fStart         = findField(0,0);
      // Read all values in the row
      int i          = 0;
      while(fStart >= 0 && !exhausted && i < maxCount){
        // Fields marked in numberIfTrue are read as strings only
        boolean doReadString    = i < (numberIfTrue == null? 0:numberIfTrue.length) && numberIfTrue[i] != 0;
        if(!doReadString){
          double dv2         = parseDoubleAt(fStart);
          if(exhausted){
            break;
          }
          values[offset + i] = dv2;
          if(dv2 != dv2) {
            doReadString          = true;
          }
        }
        if(doReadString){
          // Read the value as a string
          String value          = readTokenAt(fStart);
          strings[offset + i] = value;
        }
        // Advance to position before/after the field separator if needed
        if(!exhausted && i < maxCount - 1){
          fStart           = findField(1,fStart);
        }
        i++;
      }
    }
    return tokenValid;
  }

  /**
   * Copies the current tag's bytes into values, widening each byte to a char and padding with 0.
   * Returns null when there is no tag or the tag is empty.
   */
  public char[] readChars(char[] values) {
    char[] result         = null;
    if(!this.tokenValid && this.tokenStart >= 0){
      int l               = this.pos - this.tokenStart - 1;
      byte[] b            = this.buf;
      int i               = 0;
      for(i = 0; i < values.length; i++){
        values[i]         = (char)((i < l? (b[this.tokenStart + i] & 0xff) : 0));
      }
      if(l > 0){
        result            = values;
      }
    }
    return result;
  }
  
  @Override
  public int available() throws IOException {
    int result            = source.available();
    // A non-negative markRemaining caps what the source is reported to have. Buffered bytes are
    // always added.
    if(markRemaining >= 0 && result > markRemaining){
      result = markRemaining;
    }
    return result + (dataEnd - pos);
  }
  
  /**
   * Gives 0.0 when the field does not exist, and NaN when it is quoted or not numeric.
   */
  public double readDouble(int startOffset) throws IOException {
    // Make sure parsing is at the right row
    int fStart            = -1;
    if(startOffset == 0 && (tokenValid || advanceField())){
      fStart         = tokenStart;
    }
    else {
      fStart         = findField(startOffset,0);
    }
    double valDouble   = 0.0;
    // Read the field as a number
    if(fStart >= 0){
      valDouble      = parseDoubleAt(fStart);
    }
    return valDouble;
  }

  /**
   * Does not advance. Reads row.size2() fields of the current token into numbers starting at
   * destIndex.
   */
  public boolean readRecordAsDoubles(Order row,int destIndex) throws IOException {
    if(this.converter != null && this.converter != Config.engine){
      return false;
    }
    row.clearNumbers();
    // Make sure parsing is at the right row
    int fStart         = findField(0,0);
    int count         = row.size2();
    // Read all numeric values in the row
    int i          = 0;
    while(fStart >= 0 && !exhausted && i < count){
      // Read the value as a number
      double dv2         = parseDoubleAt(fStart);
      row.setNumber(i + destIndex,dv2);
      // Advance to position before/after the field separator if needed
      if(!exhausted && i < count - 1){
        fStart           = findField(1,fStart);
      }
      i++;
    }
    return this.tokenValid;
  }

  /**
   * Clears every value, then reads size3() fields of the current token as doubles from destIndex,
   * without advancing.
   */
  public boolean readValuesAsDoubles(LongNumericRecord values,int destIndex) throws IOException {
    if(converter != null && converter != Config.engine){
      return false;
    }
    int i;
    //
    // Cleanup existing values
    //
    int stringArraySize        = values.fields == null? 0 : values.fields.length;
    for(i = 0; i < stringArraySize; i++){
      values.fields[i]          = null;
    }
    int numArraySize          = values.numbers == null? 0 : values.numbers.length;
    for(i = 0; i < numArraySize; i++){
      values.numbers[i]          = Double.NaN;
    }
    int longArraySize         = values.longs == null? 0 : values.longs.length;
    for(i = 0; i < longArraySize; i++){
      values.longs[i]            = 0;
    }
    // Make sure parsing is at the right row
    int fStart                 = findField(0,0);
    int count               = values.size3();
    // Read all numeric values in the row
    i                          = 0;
    while(fStart >= 0 && !exhausted && i < count){
      // Read the value as a number
      double dv2                 = parseDoubleAt(fStart);
      values.setNumber(i + destIndex,dv2);
      // Advance to position before/after the field separator if needed
      if(!exhausted && i < count - 1){
        fStart           = findField(1,fStart);
      }
      i++;
    }
    return this.tokenValid;
  }
  
  //
  // Try to check if the field contains a closing tag with specified contents
  //
  public boolean matchesClosingTag(String tag){
    if(!tokenValid && tokenStart >= 0){
      // The tag length excludes the leading '/' and the trailing '>'. For example, </row> gives 3.
      int tagLen            = pos - tokenStart - 1 - 1;
      byte[]  b             = buf;
      if(tagLen == tag.length() && b[tokenStart]=='/'){
        // This is tag terminator
        int ptr         = 0;
        while(ptr < tagLen){
          if(b[tokenStart + ptr + 1] != tag.charAt(ptr)) return false;
          ptr++;
        }
        return true;
      }
    }
    return false;
  }

  //
  // Try to check if the field contains a closing tag with specified contents
  //
  public boolean matchesClosingTagBytes(byte[] config){
    if(!tokenValid && tokenStart >= 0){
      int len               = pos - tokenStart - 1 - 1;
      byte[]  b             = buf;
      if(len == config.length && b[tokenStart]=='/'){
        // This is tag terminator
        int ptr         = 0;
        while(ptr < len){
          if(b[tokenStart + ptr + 1] != config[ptr]) return false;
          ptr++;
        }
        return true;
      }
    }
    return false;
  }

  public boolean readStringsNonNull(String[] values,int offset,int maxCount) throws IOException {
    if (advanceField()) {
      // Make sure parsing is at the right row
      int fStart         = findField(0,0);
      // Read all string values in the row
      int i          = 0;
      while(fStart >= 0 && !exhausted && i < maxCount){
        // Read the value as a string
        String value          = readTokenAt(fStart);
        // Existing entries are kept. A slot is overwritten only by a non-null value, and only when
        // the slot is empty or the new value is longer than one character.
        if(value != null && (values[offset + i] == null || value.length() > 1)){
          values[offset + i] = value;
        }
        // Advance to position before/after the field separator if needed
        if(!exhausted && i < maxCount - 1){
          fStart           = findField(1,fStart);
        }
        i++;
      }
    }
    return tokenValid;
  }

  //
  // Read the field starting at fStart as a string
  //
  String readTokenAt(int fStart) throws UnsupportedEncodingException {
    String value            = null;
    int listener            = this.pos - 1;
    // Skip ahead and find the end of the token
    byte[] buf3             = this.buf;
    int unbounded           = 0;
    byte inQC          = 0;
    //
    int cpos                = fStart;
    while(cpos < listener){
      byte b0               = buf3[cpos];
      if(b0=='\'' || b0=='\"'){
        if(unbounded == 0){
          // Open the unbounder if needed
          if(inQC == fieldSep || inQC == rowSep || inQC == 0){
            unbounded       = 1;
          }
        }
        else {
          // Close the unbounder if needed
          byte vc           = -1;
          if(cpos + 1 < listener){
            vc              = buf3[cpos + 1];
          }
          if(vc == fieldSep || vc == rowSep || vc == -1){
            unbounded       = 0;
          }
        }
      }
      // Break at field separator if outside of quotes
      if(unbounded == 0 && b0 == fieldSep){
        break;
      }
      cpos++;
      inQC         = b0;
    }
    // Found token
    if(cpos > fStart){
      int fE            = cpos;
      int fS            = fStart;
      if(buf3[fS] == '\''){
        fS++;
        if(buf3[fE - 1] == '\''){
          fE--;
        }
      }
      //
      // NULL check
      //
      if(fE - fS == 4 && buf3[fS]=='n' && buf3[fS+1]=='u' && buf3[fS+2]=='l' && buf3[fS+3]=='l'){
        value                = null;
      }
      else if (fE > fS){
        if(fE - fS == 1 && buf3[fS]=='0'){
          value               = "0";
        }
        else if(fE - fS == 2 && buf3[fS]=='.' && buf3[fS+1]=='0'){
          value               = ".0";
        }
        else if(fE - fS == 3 && buf3[fS]=='0' && buf3[fS+1]=='.' && buf3[fS+2]=='0'){
          value               = "0.0";
        }
        else {
          value               = TextUtil.decode(buf3,fS,fE - fS);
        }
      }
      else {
        value                = "";
      }
    }
    return value;
  }
  
  //
  // Advance to the next field and return true if one was found
  //
  public boolean advanceField() throws IOException {
    if(inTag){
      return false;
    }
    // Both flags are set to failure first, so every early return leaves no valid field.
    tokenValid                 = false;
    exhausted               = true;
    int bracketCount         = 0;
    while(!eof){
      // if bracketCount == 0 then we have not found any characters of the token yet
      if(bracketCount == 0){
        tokenStart          = pos;
      }
      int c1;
      // Read until value or until end of buffer
      if(pos < dataEnd){
        c1                  = buf[pos++] & 0xff;
      }
      else {
        c1                  = read();
      }
      if(tokenStart < 0){
        return false;
      }
      if(c1 == -1){
        if(bracketCount == 0){
          return false;
        }
        // End of the token
        if(dataEnd == buf.length){
          byte[] buf3   = new byte[buf.length + 1024];
          System.arraycopy(buf,0,buf3,0,buf.length);
          buf           = buf3;
        }
        buf[dataEnd]    = rowSep;
        fillEnd         = ++dataEnd;
        pos             = dataEnd;
        break;
      }
      //
      if(inQuote && c1 == '\n' && prevByte != '\\'){
        inQuote   = false;
      }
      //
      if(c1 == '\'' || c1 == '\"'){
        // String token delimiter: stop at the end of the field if needed
        if(!inQuote){
          // Open the unbounder if needed
          if(prevByte == fieldSep || prevByte == rowSep || prevByte == '>' || prevByte == '\n' || prevByte == 0){
            inQuote   = true;
          }
        }
        else {
          // Close the unbounder if needed
          if(pos >= dataEnd){
            fill();
          }
          if(pos >= dataEnd){
            prevByte  = -1;
          }
          else {
            prevByte  = buf[pos] & 0xFF;
          }
          if(prevByte == fieldSep || prevByte == rowSep || prevByte == '<' || prevByte == '\n' || prevByte == -1){
            inQuote = false;
          }
        }
      }
      prevByte    = c1;
      if(inQuote){
        if(++quoteCount >= quoteLimit){
          inQuote = false;
        }
        else {
          // Quoted bytes count as token bytes, so row separators inside quotes do not end the row.
          bracketCount++;
          continue;
        }
      }
      quoteCount    = 0;
      // '<' ends the row and starts a tag. The next advanceField returns false until the tag is
      // consumed.
      if(c1 == '<'){
        inTag        = true;
        break;
      }
      if(c1 != rowSep){
        bracketCount++;
        continue;
      }
      // A row separator ends a non-empty token, leading row separators are skipped
      if(bracketCount > 0){
        break;
      }
    }
    if(bracketCount > 0){
      tokenValid  = true;
      exhausted   = false;
    }
    return bracketCount > 0;
  }
  
  /**
   * The first byte of the current tag, if the tag is one byte long or followed by a space. For
   * example, <b> and <b x> give 'b'; otherwise 0.
   */
  public char peekChar() {
    char result           = 0;
    if(!tokenValid && tokenStart >= 0){
      int l               = pos - tokenStart - 1;
      if(l >= 1 && (l <= 1 || buf[tokenStart + 1] == ' ')){
        result            = (char)(buf[tokenStart] & 0xff);
      }
    }
    return result;
  }
  
  @Override
  public void mark(int readlimit){
    // A read limit larger than the buffer grows it. Only the unread bytes are copied, at the same
    // offsets.
    if(readlimit > buf.length){
      byte[] buf2   = new byte[readlimit];
      System.arraycopy(buf,pos,buf2,pos,dataEnd - pos);
      buf           = buf2;
    }
    // tokenStart serves as the mark, so marking replaces the current token or tag start.
    tokenStart      = pos;
  }

  @Override
  public boolean markSupported(){
    return true;
  }

  @Override
  public int read() throws IOException {
    if(pos >= dataEnd){
      fill();
    }
    int result      = -1;
    if(pos >= dataEnd){
      result        = -1;
    }
    else {
      result        = buf[pos++] & 0xFF;
    }
    return result;
  }

  /**
   * Returns at most the bytes already buffered, after at most one fill, and -1 at the end.
   */
  @Override
  public int read(byte[] b,int off,int len) throws IOException {
    // Go to source if no buffered data is left
    int maxToRead    = dataEnd - pos;
    if(maxToRead <= 0){
      fill();
      maxToRead = dataEnd - pos;
    }
    if(maxToRead <= 0){
      len     = -1;
    }
    else {
      if(maxToRead < len){
        len      = maxToRead;
      }
      System.arraycopy(buf,pos,b,off,len);
      pos             += len;
    }
    return len;
  }

  @Override
  public void reset() throws IOException {
    // The mark is cleared after use, so a second reset without a new mark throws.
    if(tokenStart < 0){
      throw new IOException("Resetting to invalid mark");
    }
    // The rewound bytes are added back to markRemaining.
    if(markRemaining >= 0){
      markRemaining += pos - tokenStart;
    }
    pos         = tokenStart;
    tokenStart  = -1;
  }
  
  /**
   * Decodes the current tag text without the trailing '>'. Returns null for an empty tag or when a
   * field is current.
   */
  public String readCurrentString() throws UnsupportedEncodingException {
    String result    = null;
    if(!tokenValid && tokenStart >= 0){
      int l          = pos - tokenStart - 1;
      if(l > 0){
        result     = TextUtil.decode(buf,tokenStart,l);
      }
    }
    return result;
  }

  /**
   * Skips only buffered bytes, after at most one fill. Returns 0 at the end.
   */
  @Override
  public long skip(long n) throws IOException {
    int val           = dataEnd - pos;
    if(val <= 0){
      fill();
      val = dataEnd - pos;
    }
    if(val <= 0){
      n     = 0;
    }
    else {
      if(val < n){
        n       = val;
      }
      pos    += n;
    }
    return n;
  }

  // Return the first byte of the field at fStart, 0 if the field is empty or null
  int readByteAt(int fStart){
    int result    = 0;
    byte[] b      = buf;
    // Only a held field token is read. Otherwise 0 is returned.
    if(tokenValid){
      int unbounded             = 0;
      byte inQC            = 0;
      // Find the end of the requested field
      int cpos                  = fStart;
      while(cpos < pos - 1){
        byte b0         = b[cpos];
        if(b0=='\'' || b0=='\"'){
          if(unbounded == 0){
            // Open the unbounder if needed
            if(inQC == fieldSep || inQC == rowSep || inQC == 0){
              unbounded       = 1;
            }
          }
          else {
            // Close the unbounder if needed
            byte b2         = -1;
            if(cpos + 1 < pos - 1){
              b2            = b[cpos + 1];
            }
            if(b2 == fieldSep || b2 == rowSep || b2 == -1){
              unbounded         = 0;
            }
          }
        }
        // Break at field separator if outside of quotes
        if(unbounded == 0 && b0 == fieldSep){
          break;
        }
        cpos++;
        inQC         = b0;
      }
      // Found token
      if(cpos > fStart){
        if(b[fStart] == '\''){
          fStart++;
          if(b[cpos - 1] == '\''){
            cpos--;
          }
        }
        int fE          = cpos;
        // NULL check
        if(!(fE - fStart == 4 && b[fStart]=='n' && b[fStart+1]=='u' && b[fStart+2]=='l' && b[fStart+3]=='l')){
          // Field is not null
          if(fE > fStart){
            result               = b[fStart] & 0xFF;
          }
        }
      }
    }
    return result;
  }

  // Parse the field at fStart as a number, NaN if it is quoted or not numeric
  public double parseDoubleAt(int fStart){
    byte[] b        = buf;
    int unbounded             = 0;
    byte inQC            = 0;
    boolean nonNumeric        = false;
    // Find the end of the requested field
    int cpos                  = fStart;
    while(cpos < pos - 1){
      byte b0         = b[cpos];
      if(b0=='\'' || b0=='\"'){
        if(unbounded == 0){
          // Open the unbounder if needed
          if(inQC == fieldSep || inQC == rowSep || inQC == 0){
            nonNumeric        = true;
            unbounded         = 1;
          }
        }
        else {
          // Close the unbounder if needed
          byte b2         = -1;
          if(cpos + 1 < pos - 1){
            b2            = b[cpos + 1];
          }
          if(b2 == fieldSep || b2 == rowSep || b2 == -1){
            unbounded         = 0;
          }
        }
      }
      // Break at field separator if outside of quotes
      if(unbounded == 0 && b0 == fieldSep){
        break;
      }
      cpos++;
      inQC         = b0;
    }
    if(nonNumeric){
      return Double.NaN;
    }
    // Found token
    if(cpos > fStart){
      double value              = 0.0;
      double divider            = 0.0;
      int neg                   = 1;
      boolean foundNonSpace      = false;
      boolean lastWasSpace       = false;   // space seen after a digit
      for(int ptr = fStart; ptr < cpos; ptr++){
        // Compute the value
        byte c            = b[ptr];
        // A '-' anywhere makes the value negative. After '.', each digit multiplies divider by 10.
        // For example, " -12.50" gives 1250 / 100 = -12.5. Exponents are not accepted.
        if(c=='+' || c=='-' || c=='.'){
          if(c=='-')
            neg            = -1;
          if(c=='.')
            divider        = 1.0;
        }
        else if(c==' '){
          // Leading and trailing spaces are allowed. A digit after a space that follows a digit
          // gives NaN, as in "1 2".
          if(foundNonSpace){
            lastWasSpace   = true;
          }
        }
        else if (lastWasSpace || c < '0' || c > '9'){
          return Double.NaN;
        }
        else {
          divider       *= 10;
          value          = value * 10 + (c - '0');
          foundNonSpace  = true;
        }
      }
      return divider == 0.0? neg * value : neg * value / divider;
    }
    // An empty field parses as 0.0, not NaN.
    return 0.0;
  }

  // Get signed long at position, 0 if not numeric
  public long parseLongAt(int fStart){
    byte[] b      = buf;
    int unbounded           = 0;
    byte inQC          = 0;
    // Find the end of the requested field
    int cpos                = fStart;
    while(cpos < pos - 1){
      byte b0       = b[cpos];
      if(b0=='\'' || b0=='\"'){
        if(unbounded == 0){
          // Open the unbounder if needed
          if(inQC == fieldSep || inQC == rowSep || inQC == 0){
            unbounded           = 1;
          }
        }
        else {
          // Close the unbounder if needed
          byte b2         = -1;
          if(cpos + 1 < pos - 1){
            b2            = b[cpos + 1];
          }
          if(b2 == fieldSep || b2 == rowSep || b2 == -1){
            unbounded           = 0;
          }
        }
      }
      // Break at field separator if outside of quotes
      if(unbounded == 0 && b0 == fieldSep){
        break;
      }
      cpos++;
      inQC           = b0;
    }
    // Found token
    if(cpos > fStart){
      long value                  = 0;
      boolean neg                 = false;
      boolean lastWasSpace        = false;   // space seen after a digit
      boolean foundNonSpace       = false;
      for(int ptr  = fStart; ptr < cpos; ptr++){
        byte c     = b[ptr];
        if(c == '+' || c == '-'){
          if(c == '-'){
            neg   = true;
          }
        }
        else if (c == ' '){
          if(foundNonSpace){
            lastWasSpace          = true;
          }
        }
        else if (lastWasSpace || c < '0' || c > '9'){
          return 0L;
        }
        else {
          value                   = value * 10 + (c - '0');
          foundNonSpace           = true;
        }
      }
      if(neg)
        value                     = -value;
      return value;
    }
    return 0L;
  }

  // Return true if the current tag is a closing tag
  public boolean isEndTag(){
    return !tokenValid && tokenStart >= 0 && pos > tokenStart && buf[tokenStart] == '/';
  }

  public boolean isDataTag(){
    return matchesTag(AppConstants.xmlDeclPrefix);
  }

  /**
   * Clears tokenValid so readValuesAt moves to the next row instead of rereading the current one.
   * importNumberType is passed as the numeric limit.
   */
  public boolean readValuesInto(int importNumberType) throws IOException {
    if(this.converter != null && this.converter != Config.engine){
      return false;
    }
    this.tokenValid         = false;
    return this.readValuesAt(this.values,importNumberType);
  }
  public boolean readDoubleValuesInto(int offs) throws IOException {
    if(this.converter != null && this.converter != Config.engine){
      return false;
    }
    // Clearing tokenValid makes the field readers treat the current token as not held.
    this.tokenValid         = false;
    return this.readValuesAsDoubles(this.values,offs);
  }
  
  public boolean readValuesStrict() throws IOException {
    if(this.converter != null && this.converter != Config.engine){
      return false;
    }
    // Forces readValues to advance to the next row.
    this.tokenValid         = false;
    return this.readValues(this.values);
  }
  public boolean hasValue(){
    return this.tokenValid;
  }
  /**
   * The current token's bytes up to the byte that ended it, or null when empty.
   */
  public String readToken() throws IOException {
    String result       = null;
    if(this.tokenValid || this.advanceField()){
      int len           = this.pos - this.tokenStart - 1;       
      if(len > 0){
        result          = TextUtil.decode(this.buf,this.tokenStart,len);
      }
    }
    return result;
  }
  
  /**
   * Drops the buffer and streams without closing source or sink. The stream cannot be used
   * afterwards.
   */
  public void release(){
    this.buf        = null;
    this.sink       = null;
    this.values     = null;
    this.source     = null;
  }
}
