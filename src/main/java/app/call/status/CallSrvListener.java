/*
 * Defines a Binder callback contract of 120 event methods, plus an abstract receiving-side
 * dispatcher that turns incoming transactions into calls on those methods. A sender writes the
 * interface descriptor token and then the arguments into a Parcel under a numeric transaction
 * code. Stub.onTransact checks the token, reads the arguments back in parameter order, calls the
 * matching abstract method and writes an empty no-exception reply. Codes and method numbers do not
 * line up: code 1 calls onCallEvent72 and code 72 calls onCallEvent1. The switch table is
 * therefore the wire contract, and any sender must use the same codes and argument order. Concrete
 * listeners subclass Stub and supply all 120 bodies; the dispatcher itself keeps no state between
 * calls.
 */
package app.call.status;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * Every callback returns void and declares RemoteException. The reply carries nothing beyond the
 * no-exception header, so no callback can hand a value back to the sender. Each of the 120 methods
 * is reached from exactly one transaction code between 1 and 120, and every code in that range
 * maps to one method.
 */
public abstract interface CallSrvListener
  extends IInterface
{
  /**
   * Reached from transaction code 72. It takes no arguments, so nothing after the descriptor token
   * is read from the parcel.
   */
  public abstract void onCallEvent1()
    throws RemoteException;
  
  /**
   * Reached from code 87, with no arguments read.
   */
  public abstract void onCallEvent2()
    throws RemoteException;
  
  /**
   * Reached from code 91, with no arguments read.
   */
  public abstract void onCallEvent3()
    throws RemoteException;
  
  /**
   * Reached from code 108, with no arguments read.
   */
  public abstract void onCallEvent4()
    throws RemoteException;
  
  /**
   * Reached from code 38, with no arguments read.
   */
  public abstract void onCallEvent5()
    throws RemoteException;
  
  public abstract void onCallEvent6()
    throws RemoteException;
  
  public abstract void onCallEvent7()
    throws RemoteException;
  
  public abstract void onCallEvent8()
    throws RemoteException;
  
  public abstract void onCallEvent9()
    throws RemoteException;
  
  public abstract void onCallEvent10()
    throws RemoteException;
  
  /**
   * Reached from code 37, with no arguments read.
   */
  public abstract void onCallEvent11()
    throws RemoteException;
  
  /**
   * Reached from code 3, with no arguments read.
   */
  public abstract void onCallEvent12()
    throws RemoteException;
  
  public abstract void onCallEvent13()
    throws RemoteException;
  
  public abstract void onCallEvent14()
    throws RemoteException;
  
  public abstract void onCallEvent15()
    throws RemoteException;
  
  public abstract void onCallEvent16()
    throws RemoteException;
  
  public abstract void onCallEvent17()
    throws RemoteException;
  
  public abstract void onCallEvent18()
    throws RemoteException;
  
  public abstract void onCallEvent19()
    throws RemoteException;
  
  public abstract void onCallEvent20()
    throws RemoteException;
  
  public abstract void onCallEvent21()
    throws RemoteException;
  
  public abstract void onCallEvent22()
    throws RemoteException;
  
  public abstract void onCallEvent23()
    throws RemoteException;
  
  public abstract void onCallEvent24()
    throws RemoteException;
  
  public abstract void onCallEvent25()
    throws RemoteException;
  
  public abstract void onCallEvent26()
    throws RemoteException;
  
  public abstract void onCallEvent27()
    throws RemoteException;
  
  public abstract void onCallEvent28()
    throws RemoteException;
  
  public abstract void onCallEvent29()
    throws RemoteException;
  
  public abstract void onCallEvent30()
    throws RemoteException;
  
  public abstract void onCallEvent31()
    throws RemoteException;
  
  public abstract void onCallEvent32()
    throws RemoteException;
  
  /**
   * Reached from code 70. The value is read with Parcel.readByte, so the sender must write it with
   * writeByte rather than writeInt.
   */
  public abstract void onCallEvent33(byte value)
    throws RemoteException;
  
  /**
   * Reached from code 69. The byte is read before the string, and text arrives as null when the
   * sender wrote a null string.
   */
  public abstract void onCallEvent34(byte value, String text)
    throws RemoteException;
  
  /**
   * Reached from code 8. It shares the two-int shape with codes 7, 9, 10, 11, 14, 35, 48 and 50. A
   * sender that picks the wrong code among these gets no type error; only the code decides which
   * callback runs.
   */
  public abstract void onCallEvent35(int first, int second)
    throws RemoteException;
  
  /**
   * Reached from code 100. The int is read first, then the string, which may be null.
   */
  public abstract void onCallEvent36(int value, String text)
    throws RemoteException;
  
  /**
   * Reached from code 47. Each flag travels as an int and is true for any nonzero value, so 0
   * gives false and both 1 and -1 give true.
   */
  public abstract void onCallEvent37(int value, boolean firstFlag, boolean secondFlag)
    throws RemoteException;
  
  /**
   * Reached from code 20. The array is read with createByteArray, so data is null whenever the
   * sender wrote a null array. This method shares the int-then-byte-array shape with codes 15, 19,
   * 21 and 22, so only the code tells these five apart.
   */
  public abstract void onCallEvent38(int value, byte[] data)
    throws RemoteException;
  
  /**
   * Reached from code 104. It is the only callback whose string precedes an int on the wire, so
   * the sender must write text before first and second.
   */
  public abstract void onCallEvent39(String text, int first, int second)
    throws RemoteException;
  
  /**
   * Reached from code 98. The flag is decoded from an int (nonzero means true) and is read before
   * the string.
   */
  public abstract void onCallEvent40(boolean flag, String text)
    throws RemoteException;
  
  /**
   * Reached from code 78. The array is rebuilt from a length prefix followed by that many bytes,
   * and arrives as null if the sender wrote null.
   */
  public abstract void onCallEvent41(byte[] data)
    throws RemoteException;
  
  /**
   * Reached from code 112. values is a new array built by createIntArray from the sender's length
   * and elements; a null array stays null.
   */
  public abstract void onCallEvent42(int[] values)
    throws RemoteException;
  
  /**
   * Reached from code 12, with no arguments read.
   */
  public abstract void onCallEvent43()
    throws RemoteException;
  
  /**
   * Reached from code 62, with no arguments read.
   */
  public abstract void onCallEvent44()
    throws RemoteException;
  
  /**
   * Reached from code 11, with two ints read in order.
   */
  public abstract void onCallEvent45(int first, int second)
    throws RemoteException;
  
  /**
   * Reached from code 30. Three ints are read in the order first, second, third; the same shape is
   * used by code 6 for onCallEvent52.
   */
  public abstract void onCallEvent46(int first, int second, int third)
    throws RemoteException;
  
  /**
   * Reached from code 97. The int is read before the string.
   */
  public abstract void onCallEvent47(int value, String text)
    throws RemoteException;
  
  /**
   * Reached from code 15, with an int followed by a possibly null byte array.
   */
  public abstract void onCallEvent48(int value, byte[] data)
    throws RemoteException;
  
  public abstract void onCallEvent49()
    throws RemoteException;
  
  public abstract void onCallEvent50()
    throws RemoteException;
  
  /**
   * Reached from code 7, with two ints read in order.
   */
  public abstract void onCallEvent51(int first, int second)
    throws RemoteException;
  
  /**
   * Reached from code 6. It has the same three-int shape as code 30, so swapping these codes on
   * the sender side would silently call the other method.
   */
  public abstract void onCallEvent52(int first, int second, int third)
    throws RemoteException;
  
  /**
   * Reached from code 107. Two ints are read first and the string last.
   */
  public abstract void onCallEvent53(int first, int second, String text)
    throws RemoteException;
  
  /**
   * Reached from code 21, with an int followed by a possibly null byte array.
   */
  public abstract void onCallEvent54(int value, byte[] data)
    throws RemoteException;
  
  /**
   * Reached from code 118. The single string may be null.
   */
  public abstract void onCallEvent55(String text)
    throws RemoteException;
  
  public abstract void onCallEvent56()
    throws RemoteException;
  
  public abstract void onCallEvent57()
    throws RemoteException;
  
  /**
   * Reached from code 10, with two ints read in order.
   */
  public abstract void onCallEvent58(int first, int second)
    throws RemoteException;
  
  /**
   * Reached from code 19, with an int followed by a possibly null byte array.
   */
  public abstract void onCallEvent59(int value, byte[] data)
    throws RemoteException;
  
  /**
   * Reached from code 119. Its single-string shape matches code 118, so the two are told apart
   * only by code.
   */
  public abstract void onCallEvent60(String text)
    throws RemoteException;
  
  public abstract void onCallEvent61()
    throws RemoteException;
  
  public abstract void onCallEvent62()
    throws RemoteException;
  
  /**
   * Reached from code 50, with two ints read in order.
   */
  public abstract void onCallEvent63(int first, int second)
    throws RemoteException;
  
  /**
   * Reached from code 22, with an int followed by a possibly null byte array.
   */
  public abstract void onCallEvent64(int value, byte[] data)
    throws RemoteException;
  
  public abstract void onCallEvent65()
    throws RemoteException;
  
  /**
   * Reached from code 35, with two ints read in order.
   */
  public abstract void onCallEvent66(int first, int second)
    throws RemoteException;
  
  public abstract void onCallEvent67()
    throws RemoteException;
  
  public abstract void onCallEvent68()
    throws RemoteException;
  
  /**
   * Reached from code 48, with two ints read in order.
   */
  public abstract void onCallEvent69(int first, int second)
    throws RemoteException;
  
  public abstract void onCallEvent70()
    throws RemoteException;
  
  public abstract void onCallEvent71()
    throws RemoteException;
  
  /**
   * Reached from code 1, the lowest code in the table, with one int read.
   */
  public abstract void onCallEvent72(int value)
    throws RemoteException;
  
  /**
   * Reached from code 14, with two ints read in order.
   */
  public abstract void onCallEvent73(int first, int second)
    throws RemoteException;
  
  /**
   * Reached from code 120, the highest code in the table. The flag is true for any nonzero int.
   */
  public abstract void onCallEvent74(boolean flag)
    throws RemoteException;
  
  public abstract void onCallEvent75()
    throws RemoteException;
  
  public abstract void onCallEvent76()
    throws RemoteException;
  
  /**
   * Reached from code 42, with one int read.
   */
  public abstract void onCallEvent77(int value)
    throws RemoteException;
  
  /**
   * Reached from code 9, with two ints read in order.
   */
  public abstract void onCallEvent78(int first, int second)
    throws RemoteException;
  
  /**
   * Reached from code 59. The flag is decoded from an int, nonzero meaning true.
   */
  public abstract void onCallEvent79(boolean flag)
    throws RemoteException;
  
  public abstract void onCallEvent80()
    throws RemoteException;
  
  public abstract void onCallEvent81()
    throws RemoteException;
  
  /**
   * Reached from code 43, with one int read.
   */
  public abstract void onCallEvent82(int value)
    throws RemoteException;
  
  /**
   * Reached from code 52. The flag is decoded from an int, nonzero meaning true.
   */
  public abstract void onCallEvent83(boolean flag)
    throws RemoteException;
  
  public abstract void onCallEvent84()
    throws RemoteException;
  
  public abstract void onCallEvent85()
    throws RemoteException;
  
  /**
   * Reached from code 16, with one int read.
   */
  public abstract void onCallEvent86(int value)
    throws RemoteException;
  
  /**
   * Reached from code 102. The flag is decoded from an int, nonzero meaning true.
   */
  public abstract void onCallEvent87(boolean flag)
    throws RemoteException;
  
  public abstract void onCallEvent88()
    throws RemoteException;
  
  public abstract void onCallEvent89()
    throws RemoteException;
  
  /**
   * Reached from code 27, with one int read.
   */
  public abstract void onCallEvent90(int value)
    throws RemoteException;
  
  /**
   * Reached from code 54. The flag is decoded from an int, nonzero meaning true.
   */
  public abstract void onCallEvent91(boolean flag)
    throws RemoteException;
  
  public abstract void onCallEvent92()
    throws RemoteException;
  
  public abstract void onCallEvent93()
    throws RemoteException;
  
  /**
   * Reached from code 113, with one int read.
   */
  public abstract void onCallEvent94(int value)
    throws RemoteException;
  
  public abstract void onCallEvent95()
    throws RemoteException;
  
  public abstract void onCallEvent96()
    throws RemoteException;
  
  /**
   * Reached from code 55, with one int read.
   */
  public abstract void onCallEvent97(int value)
    throws RemoteException;
  
  public abstract void onCallEvent98()
    throws RemoteException;
  
  public abstract void onCallEvent99()
    throws RemoteException;
  
  /**
   * Reached from code 2, with one int read.
   */
  public abstract void onCallEvent100(int value)
    throws RemoteException;
  
  public abstract void onCallEvent101()
    throws RemoteException;
  
  /**
   * Reached from code 28, with one int read.
   */
  public abstract void onCallEvent102(int value)
    throws RemoteException;
  
  public abstract void onCallEvent103()
    throws RemoteException;
  
  public abstract void onCallEvent104()
    throws RemoteException;
  
  /**
   * Reached from code 31, with one int read.
   */
  public abstract void onCallEvent105(int value)
    throws RemoteException;
  
  public abstract void onCallEvent106()
    throws RemoteException;
  
  /**
   * Reached from code 53, with one int read.
   */
  public abstract void onCallEvent107(int value)
    throws RemoteException;
  
  public abstract void onCallEvent108()
    throws RemoteException;
  
  public abstract void onCallEvent109()
    throws RemoteException;
  
  /**
   * Reached from code 117, with one int read.
   */
  public abstract void onCallEvent110(int value)
    throws RemoteException;
  
  public abstract void onCallEvent111()
    throws RemoteException;
  
  /**
   * Reached from code 45, with one int read.
   */
  public abstract void onCallEvent112(int value)
    throws RemoteException;
  
  public abstract void onCallEvent113()
    throws RemoteException;
  
  /**
   * Reached from code 36, with one int read.
   */
  public abstract void onCallEvent114(int value)
    throws RemoteException;
  
  public abstract void onCallEvent115()
    throws RemoteException;
  
  /**
   * Reached from code 23, with one int read.
   */
  public abstract void onCallEvent116(int value)
    throws RemoteException;
  
  public abstract void onCallEvent117()
    throws RemoteException;
  
  /**
   * Reached from code 41, with one int read.
   */
  public abstract void onCallEvent118(int value)
    throws RemoteException;
  
  public abstract void onCallEvent119()
    throws RemoteException;
  
  /**
   * Reached from code 89, with no arguments read.
   */
  public abstract void onCallEvent120()
    throws RemoteException;
  
  /**
   * Base class for the receiving side. Subclasses implement the callbacks, and the instance itself
   * is the Binder handed to the sender, so asBinder and the attached interface both refer back to
   * the same object.
   */
  static abstract class Stub
    extends Binder
    implements CallSrvListener
  {
    public Stub()
    {
      // Attaching this object under the descriptor lets queryLocalInterface on this Binder return
      // it directly to a caller in the same process. The same literal must match the token checked
      // by every enforceInterface below and the token senders write first.
      attachInterface(this, "com.evdenor.callapi.IHytCallSrvListener");
    }
    
    /**
     * For calls from another process this runs on a Binder pool thread, so the callback bodies run
     * there too, and several may run at once if transactions overlap.
     */
    @Override
    public boolean onTransact(int code, Parcel data, Parcel reply, int flags)
      throws RemoteException
    {
      // Codes not listed, including 0, negative codes and anything above 120 other than the
      // interface query, fall through to Binder.onTransact. That method handles its own reserved
      // codes and returns false for unknown ones.
      switch (code)
      {
      default: 
        return super.onTransact(code, data, reply, flags);
      // INTERFACE_TRANSACTION: report the interface descriptor
      case 1598968902: 
        // The descriptor is returned as the only payload, and it must match the string attached in
        // the constructor.
        reply.writeString("com.evdenor.callapi.IHytCallSrvListener");
        // Returning true marks the code as handled, so Binder.onTransact is never consulted for
        // it.
        return true;
      // Each numbered case follows the same steps: check the token, read the arguments in
      // parameter order, call the callback, then write the reply header. writeNoException is
      // reached only when the callback returns normally; a thrown exception leaves before the
      // header is written.
      case 1: 
        // enforceInterface throws SecurityException when the parcel's leading token differs. A
        // transaction built for another interface therefore never reaches a callback.
        data.enforceInterface("com.evdenor.callapi.IHytCallSrvListener");
        onCallEvent72( data.readInt() );
        reply.writeNoException();
        return true;
      case 2: 
        data.enforceInterface("com.evdenor.callapi.IHytCallSrvListener");
        onCallEvent100( data.readInt() );
        reply.writeNoException();
        return true;
      case 3: 
        data.enforceInterface("com.evdenor.callapi.IHytCallSrvListener");
        onCallEvent12();
        reply.writeNoException();
        return true;
      case 4: 
        data.enforceInterface("com.evdenor.callapi.IHytCallSrvListener");
        onCallEvent65();
        reply.writeNoException();
        return true;
      case 5: 
        data.enforceInterface("com.evdenor.callapi.IHytCallSrvListener");
        onCallEvent18();
        reply.writeNoException();
        return true;
      case 6: 
        data.enforceInterface("com.evdenor.callapi.IHytCallSrvListener");
        // Java evaluates arguments left to right, so the three readInt calls consume the parcel in
        // parameter order. Reading them into locals in a different order would shuffle the values
        // between parameters.
        onCallEvent52( data.readInt(), data.readInt(), data.readInt() );
        reply.writeNoException();
        return true;
      case 7: 
        data.enforceInterface("com.evdenor.callapi.IHytCallSrvListener");
        onCallEvent51( data.readInt(), data.readInt() );
        reply.writeNoException();
        return true;
      case 8: 
        data.enforceInterface("com.evdenor.callapi.IHytCallSrvListener");
        onCallEvent35( data.readInt(), data.readInt() );
        reply.writeNoException();
        return true;
      case 9: 
        data.enforceInterface("com.evdenor.callapi.IHytCallSrvListener");
        onCallEvent78( data.readInt(), data.readInt() );
        reply.writeNoException();
        return true;
      case 10: 
        data.enforceInterface("com.evdenor.callapi.IHytCallSrvListener");
        onCallEvent58( data.readInt(), data.readInt() );
        reply.writeNoException();
        return true;
      case 11: 
        data.enforceInterface("com.evdenor.callapi.IHytCallSrvListener");
        onCallEvent45( data.readInt(), data.readInt() );
        reply.writeNoException();
        return true;
      case 12: 
        data.enforceInterface("com.evdenor.callapi.IHytCallSrvListener");
        onCallEvent43();
        reply.writeNoException();
        return true;
      case 13: 
        data.enforceInterface("com.evdenor.callapi.IHytCallSrvListener");
        onCallEvent61();
        reply.writeNoException();
        return true;
      case 14: 
        data.enforceInterface("com.evdenor.callapi.IHytCallSrvListener");
        onCallEvent73( data.readInt(), data.readInt() );
        reply.writeNoException();
        return true;
      case 15: 
        data.enforceInterface("com.evdenor.callapi.IHytCallSrvListener");
        // The int is read before the array. If a sender wrote the array first, say four bytes,
        // readInt would return its length 4 as value, and createByteArray would then misread the
        // bytes as a length.
        onCallEvent48( data.readInt(), data.createByteArray() );
        reply.writeNoException();
        return true;
      case 16: 
        data.enforceInterface("com.evdenor.callapi.IHytCallSrvListener");
        onCallEvent86( data.readInt() );
        reply.writeNoException();
        return true;
      case 17: 
        data.enforceInterface("com.evdenor.callapi.IHytCallSrvListener");
        onCallEvent104();
        reply.writeNoException();
        return true;
      case 18: 
        data.enforceInterface("com.evdenor.callapi.IHytCallSrvListener");
        onCallEvent115();
        reply.writeNoException();
        return true;
      case 19: 
        data.enforceInterface("com.evdenor.callapi.IHytCallSrvListener");
        onCallEvent59( data.readInt(), data.createByteArray() );
        reply.writeNoException();
        return true;
      case 20: 
        data.enforceInterface("com.evdenor.callapi.IHytCallSrvListener");
        onCallEvent38( data.readInt(), data.createByteArray() );
        reply.writeNoException();
        return true;
      case 21: 
        data.enforceInterface("com.evdenor.callapi.IHytCallSrvListener");
        onCallEvent54( data.readInt(), data.createByteArray() );
        reply.writeNoException();
        return true;
      case 22: 
        data.enforceInterface("com.evdenor.callapi.IHytCallSrvListener");
        onCallEvent64( data.readInt(), data.createByteArray() );
        reply.writeNoException();
        return true;
      case 23: 
        data.enforceInterface("com.evdenor.callapi.IHytCallSrvListener");
        onCallEvent116( data.readInt() );
        reply.writeNoException();
        return true;
      case 24: 
        data.enforceInterface("com.evdenor.callapi.IHytCallSrvListener");
        onCallEvent21();
        reply.writeNoException();
        return true;
      case 25: 
        data.enforceInterface("com.evdenor.callapi.IHytCallSrvListener");
        onCallEvent67();
        reply.writeNoException();
        return true;
      case 26: 
        data.enforceInterface("com.evdenor.callapi.IHytCallSrvListener");
        onCallEvent92();
        reply.writeNoException();
        return true;
      case 27: 
        data.enforceInterface("com.evdenor.callapi.IHytCallSrvListener");
        onCallEvent90( data.readInt() );
        reply.writeNoException();
        return true;
      case 28: 
        data.enforceInterface("com.evdenor.callapi.IHytCallSrvListener");
        onCallEvent102( data.readInt() );
        reply.writeNoException();
        return true;
      case 29: 
        data.enforceInterface("com.evdenor.callapi.IHytCallSrvListener");
        onCallEvent75();
        reply.writeNoException();
        return true;
      case 30: 
        data.enforceInterface("com.evdenor.callapi.IHytCallSrvListener");
        onCallEvent46( data.readInt(), data.readInt(), data.readInt() );
        reply.writeNoException();
        return true;
      case 31: 
        data.enforceInterface("com.evdenor.callapi.IHytCallSrvListener");
        onCallEvent105( data.readInt() );
        reply.writeNoException();
        return true;
      case 32: 
        data.enforceInterface("com.evdenor.callapi.IHytCallSrvListener");
        onCallEvent10();
        reply.writeNoException();
        return true;
      case 33: 
        data.enforceInterface("com.evdenor.callapi.IHytCallSrvListener");
        onCallEvent84();
        reply.writeNoException();
        return true;
      case 34: 
        data.enforceInterface("com.evdenor.callapi.IHytCallSrvListener");
        onCallEvent62();
        reply.writeNoException();
        return true;
      case 35: 
        data.enforceInterface("com.evdenor.callapi.IHytCallSrvListener");
        onCallEvent66( data.readInt(), data.readInt() );
        reply.writeNoException();
        return true;
      case 36: 
        data.enforceInterface("com.evdenor.callapi.IHytCallSrvListener");
        onCallEvent114( data.readInt() );
        reply.writeNoException();
        return true;
      case 37: 
        data.enforceInterface("com.evdenor.callapi.IHytCallSrvListener");
        onCallEvent11();
        reply.writeNoException();
        return true;
      case 38: 
        data.enforceInterface("com.evdenor.callapi.IHytCallSrvListener");
        onCallEvent5();
        reply.writeNoException();
        return true;
      case 39: 
        data.enforceInterface("com.evdenor.callapi.IHytCallSrvListener");
        onCallEvent109();
        reply.writeNoException();
        return true;
      case 40: 
        data.enforceInterface("com.evdenor.callapi.IHytCallSrvListener");
        onCallEvent85();
        reply.writeNoException();
        return true;
      case 41: 
        data.enforceInterface("com.evdenor.callapi.IHytCallSrvListener");
        onCallEvent118( data.readInt() );
        reply.writeNoException();
        return true;
      case 42: 
        data.enforceInterface("com.evdenor.callapi.IHytCallSrvListener");
        onCallEvent77( data.readInt() );
        reply.writeNoException();
        return true;
      case 43: 
        data.enforceInterface("com.evdenor.callapi.IHytCallSrvListener");
        onCallEvent82( data.readInt() );
        reply.writeNoException();
        return true;
      case 44: 
        data.enforceInterface("com.evdenor.callapi.IHytCallSrvListener");
        onCallEvent30();
        reply.writeNoException();
        return true;
      case 45: 
        data.enforceInterface("com.evdenor.callapi.IHytCallSrvListener");
        onCallEvent112( data.readInt() );
        reply.writeNoException();
        return true;
      case 46: 
        data.enforceInterface("com.evdenor.callapi.IHytCallSrvListener");
        onCallEvent80();
        reply.writeNoException();
        return true;
      case 47: 
        data.enforceInterface("com.evdenor.callapi.IHytCallSrvListener");
        // Booleans travel as ints. A parcel holding 5, 1, 0 after the token produces
        // onCallEvent37(5, true, false).
        onCallEvent37( data.readInt(), data.readInt() != 0, data.readInt() != 0 );
        reply.writeNoException();
        return true;
      case 48: 
        data.enforceInterface("com.evdenor.callapi.IHytCallSrvListener");
        onCallEvent69( data.readInt(), data.readInt() );
        reply.writeNoException();
        return true;
      case 49: 
        data.enforceInterface("com.evdenor.callapi.IHytCallSrvListener");
        onCallEvent19();
        reply.writeNoException();
        return true;
      case 50: 
        data.enforceInterface("com.evdenor.callapi.IHytCallSrvListener");
        onCallEvent63( data.readInt(), data.readInt() );
        reply.writeNoException();
        return true;
      case 51: 
        data.enforceInterface("com.evdenor.callapi.IHytCallSrvListener");
        onCallEvent98();
        reply.writeNoException();
        return true;
      case 52: 
        data.enforceInterface("com.evdenor.callapi.IHytCallSrvListener");
        // The single int is turned into a boolean here rather than with readBoolean, so the
        // sender's matching write must be an int such as 0 or 1.
        onCallEvent83( data.readInt() != 0 );
        reply.writeNoException();
        return true;
      case 53: 
        data.enforceInterface("com.evdenor.callapi.IHytCallSrvListener");
        onCallEvent107( data.readInt() );
        reply.writeNoException();
        return true;
      case 54: 
        data.enforceInterface("com.evdenor.callapi.IHytCallSrvListener");
        onCallEvent91( data.readInt() != 0 );
        reply.writeNoException();
        return true;
      case 55: 
        data.enforceInterface("com.evdenor.callapi.IHytCallSrvListener");
        onCallEvent97( data.readInt() );
        reply.writeNoException();
        return true;
      case 56: 
        data.enforceInterface("com.evdenor.callapi.IHytCallSrvListener");
        onCallEvent119();
        reply.writeNoException();
        return true;
      case 57: 
        data.enforceInterface("com.evdenor.callapi.IHytCallSrvListener");
        onCallEvent27();
        reply.writeNoException();
        return true;
      case 58: 
        data.enforceInterface("com.evdenor.callapi.IHytCallSrvListener");
        onCallEvent106();
        reply.writeNoException();
        return true;
      case 59: 
        data.enforceInterface("com.evdenor.callapi.IHytCallSrvListener");
        onCallEvent79( data.readInt() != 0 );
        reply.writeNoException();
        return true;
      case 60: 
        data.enforceInterface("com.evdenor.callapi.IHytCallSrvListener");
        onCallEvent17();
        reply.writeNoException();
        return true;
      case 61: 
        data.enforceInterface("com.evdenor.callapi.IHytCallSrvListener");
        onCallEvent13();
        reply.writeNoException();
        return true;
      case 62: 
        data.enforceInterface("com.evdenor.callapi.IHytCallSrvListener");
        onCallEvent44();
        reply.writeNoException();
        return true;
      case 63: 
        data.enforceInterface("com.evdenor.callapi.IHytCallSrvListener");
        onCallEvent117();
        reply.writeNoException();
        return true;
      case 64: 
        data.enforceInterface("com.evdenor.callapi.IHytCallSrvListener");
        onCallEvent101();
        reply.writeNoException();
        return true;
      case 65: 
        data.enforceInterface("com.evdenor.callapi.IHytCallSrvListener");
        onCallEvent95();
        reply.writeNoException();
        return true;
      case 66: 
        data.enforceInterface("com.evdenor.callapi.IHytCallSrvListener");
        onCallEvent50();
        reply.writeNoException();
        return true;
      case 67: 
        data.enforceInterface("com.evdenor.callapi.IHytCallSrvListener");
        onCallEvent68();
        reply.writeNoException();
        return true;
      case 68: 
        data.enforceInterface("com.evdenor.callapi.IHytCallSrvListener");
        onCallEvent20();
        reply.writeNoException();
        return true;
      case 69: 
        data.enforceInterface("com.evdenor.callapi.IHytCallSrvListener");
        // The byte must be written with writeByte so that readByte and the following readString
        // stay aligned on the same parcel positions the sender used.
        onCallEvent34( data.readByte(), data.readString() );
        reply.writeNoException();
        return true;
      case 70: 
        data.enforceInterface("com.evdenor.callapi.IHytCallSrvListener");
        onCallEvent33( data.readByte() );
        reply.writeNoException();
        return true;
      case 71: 
        data.enforceInterface("com.evdenor.callapi.IHytCallSrvListener");
        onCallEvent88();
        reply.writeNoException();
        return true;
      case 72: 
        data.enforceInterface("com.evdenor.callapi.IHytCallSrvListener");
        onCallEvent1();
        reply.writeNoException();
        return true;
      case 73: 
        data.enforceInterface("com.evdenor.callapi.IHytCallSrvListener");
        onCallEvent14();
        reply.writeNoException();
        return true;
      case 74: 
        data.enforceInterface("com.evdenor.callapi.IHytCallSrvListener");
        onCallEvent24();
        reply.writeNoException();
        return true;
      case 75: 
        data.enforceInterface("com.evdenor.callapi.IHytCallSrvListener");
        onCallEvent31();
        reply.writeNoException();
        return true;
      case 76: 
        data.enforceInterface("com.evdenor.callapi.IHytCallSrvListener");
        onCallEvent8();
        reply.writeNoException();
        return true;
      case 77: 
        data.enforceInterface("com.evdenor.callapi.IHytCallSrvListener");
        onCallEvent26();
        reply.writeNoException();
        return true;
      case 78: 
        data.enforceInterface("com.evdenor.callapi.IHytCallSrvListener");
        // createByteArray reads a length and then that many bytes. A null array on the sender side
        // arrives here as null.
        onCallEvent41( data.createByteArray() );
        reply.writeNoException();
        return true;
      case 79: 
        data.enforceInterface("com.evdenor.callapi.IHytCallSrvListener");
        onCallEvent7();
        reply.writeNoException();
        return true;
      case 80: 
        data.enforceInterface("com.evdenor.callapi.IHytCallSrvListener");
        onCallEvent57();
        reply.writeNoException();
        return true;
      case 81: 
        data.enforceInterface("com.evdenor.callapi.IHytCallSrvListener");
        onCallEvent56();
        reply.writeNoException();
        return true;
      case 82: 
        data.enforceInterface("com.evdenor.callapi.IHytCallSrvListener");
        onCallEvent96();
        reply.writeNoException();
        return true;
      case 83: 
        data.enforceInterface("com.evdenor.callapi.IHytCallSrvListener");
        onCallEvent103();
        reply.writeNoException();
        return true;
      case 84: 
        data.enforceInterface("com.evdenor.callapi.IHytCallSrvListener");
        onCallEvent6();
        reply.writeNoException();
        return true;
      case 85: 
        data.enforceInterface("com.evdenor.callapi.IHytCallSrvListener");
        onCallEvent70();
        reply.writeNoException();
        return true;
      case 86: 
        data.enforceInterface("com.evdenor.callapi.IHytCallSrvListener");
        onCallEvent16();
        reply.writeNoException();
        return true;
      case 87: 
        data.enforceInterface("com.evdenor.callapi.IHytCallSrvListener");
        onCallEvent2();
        reply.writeNoException();
        return true;
      case 88: 
        data.enforceInterface("com.evdenor.callapi.IHytCallSrvListener");
        onCallEvent49();
        reply.writeNoException();
        return true;
      case 89: 
        data.enforceInterface("com.evdenor.callapi.IHytCallSrvListener");
        onCallEvent120();
        reply.writeNoException();
        return true;
      case 90: 
        data.enforceInterface("com.evdenor.callapi.IHytCallSrvListener");
        onCallEvent93();
        reply.writeNoException();
        return true;
      case 91: 
        data.enforceInterface("com.evdenor.callapi.IHytCallSrvListener");
        onCallEvent3();
        reply.writeNoException();
        return true;
      case 92: 
        data.enforceInterface("com.evdenor.callapi.IHytCallSrvListener");
        onCallEvent76();
        reply.writeNoException();
        return true;
      case 93: 
        data.enforceInterface("com.evdenor.callapi.IHytCallSrvListener");
        onCallEvent28();
        reply.writeNoException();
        return true;
      case 94: 
        data.enforceInterface("com.evdenor.callapi.IHytCallSrvListener");
        onCallEvent81();
        reply.writeNoException();
        return true;
      case 95: 
        data.enforceInterface("com.evdenor.callapi.IHytCallSrvListener");
        onCallEvent22();
        reply.writeNoException();
        return true;
      case 96: 
        data.enforceInterface("com.evdenor.callapi.IHytCallSrvListener");
        onCallEvent111();
        reply.writeNoException();
        return true;
      case 97: 
        data.enforceInterface("com.evdenor.callapi.IHytCallSrvListener");
        onCallEvent47( data.readInt(), data.readString() );
        reply.writeNoException();
        return true;
      case 98: 
        data.enforceInterface("com.evdenor.callapi.IHytCallSrvListener");
        // The flag is read before the string, so a sender writing the string first would have its
        // length prefix taken as the flag.
        onCallEvent40( data.readInt() != 0, data.readString() );
        reply.writeNoException();
        return true;
      case 99: 
        data.enforceInterface("com.evdenor.callapi.IHytCallSrvListener");
        onCallEvent89();
        reply.writeNoException();
        return true;
      case 100: 
        data.enforceInterface("com.evdenor.callapi.IHytCallSrvListener");
        onCallEvent36( data.readInt(), data.readString() );
        reply.writeNoException();
        return true;
      case 101: 
        data.enforceInterface("com.evdenor.callapi.IHytCallSrvListener");
        onCallEvent9();
        reply.writeNoException();
        return true;
      case 102: 
        data.enforceInterface("com.evdenor.callapi.IHytCallSrvListener");
        onCallEvent87( data.readInt() != 0 );
        reply.writeNoException();
        return true;
      case 103: 
        data.enforceInterface("com.evdenor.callapi.IHytCallSrvListener");
        onCallEvent15();
        reply.writeNoException();
        return true;
      case 104: 
        data.enforceInterface("com.evdenor.callapi.IHytCallSrvListener");
        // The string is read first here, unlike every other case that mixes strings and ints, so
        // the sender must write it before the two ints.
        onCallEvent39( data.readString(), data.readInt(), data.readInt() );
        reply.writeNoException();
        return true;
      case 105: 
        data.enforceInterface("com.evdenor.callapi.IHytCallSrvListener");
        onCallEvent71();
        reply.writeNoException();
        return true;
      case 106: 
        data.enforceInterface("com.evdenor.callapi.IHytCallSrvListener");
        onCallEvent99();
        reply.writeNoException();
        return true;
      case 107: 
        data.enforceInterface("com.evdenor.callapi.IHytCallSrvListener");
        onCallEvent53( data.readInt(), data.readInt(), data.readString() );
        reply.writeNoException();
        return true;
      case 108: 
        data.enforceInterface("com.evdenor.callapi.IHytCallSrvListener");
        onCallEvent4();
        reply.writeNoException();
        return true;
      case 109: 
        data.enforceInterface("com.evdenor.callapi.IHytCallSrvListener");
        onCallEvent29();
        reply.writeNoException();
        return true;
      case 110: 
        data.enforceInterface("com.evdenor.callapi.IHytCallSrvListener");
        onCallEvent25();
        reply.writeNoException();
        return true;
      case 111: 
        data.enforceInterface("com.evdenor.callapi.IHytCallSrvListener");
        onCallEvent32();
        reply.writeNoException();
        return true;
      case 112: 
        data.enforceInterface("com.evdenor.callapi.IHytCallSrvListener");
        // createIntArray allocates a new array sized from the sender's length prefix, so the
        // callback receives its own array rather than a view of the parcel.
        onCallEvent42( data.createIntArray() );
        reply.writeNoException();
        return true;
      case 113: 
        data.enforceInterface("com.evdenor.callapi.IHytCallSrvListener");
        onCallEvent94( data.readInt() );
        reply.writeNoException();
        return true;
      case 114: 
        data.enforceInterface("com.evdenor.callapi.IHytCallSrvListener");
        onCallEvent23();
        reply.writeNoException();
        return true;
      case 115: 
        data.enforceInterface("com.evdenor.callapi.IHytCallSrvListener");
        onCallEvent113();
        reply.writeNoException();
        return true;
      case 116: 
        data.enforceInterface("com.evdenor.callapi.IHytCallSrvListener");
        onCallEvent108();
        reply.writeNoException();
        return true;
      case 117: 
        data.enforceInterface("com.evdenor.callapi.IHytCallSrvListener");
        onCallEvent110( data.readInt() );
        reply.writeNoException();
        return true;
      case 118: 
        data.enforceInterface("com.evdenor.callapi.IHytCallSrvListener");
        onCallEvent55( data.readString() );
        reply.writeNoException();
        return true;
      case 119: 
        data.enforceInterface("com.evdenor.callapi.IHytCallSrvListener");
        onCallEvent60( data.readString() );
        reply.writeNoException();
        return true;
      case 120: 
        data.enforceInterface("com.evdenor.callapi.IHytCallSrvListener");
        // This is the last assigned code. Any new callback needs a code not used above, paired
        // with the same code and argument order on the sending side; until then, code 121 and
        // higher fall to the default branch.
        onCallEvent74( data.readInt() != 0 );
        reply.writeNoException();
        return true;
      }
    }
    
    @Override
    public IBinder asBinder()
    {
      // The stub is its own Binder, so the object passed to the remote side and the listener
      // implementation are one instance.
      return this;
    }
  }
}
