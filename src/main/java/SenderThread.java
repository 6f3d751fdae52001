/**
 * Polls every 50 ms and, while pending is set, sends the client's header over the client's
 * connection and then clears the flag. The loop ends when the connection is null, and any
 * exception while sending ends it after printing the error.
 */
final class SenderThread implements Runnable
{
  volatile boolean pending;
  private final BluetoothClient client;

  public SenderThread( BluetoothClient client )
  {
    this.client = client;
  }

  public final void run()
  {
    try
    {
      while( true )
      {
        try
        {
          Thread.sleep( 50L );
        }
        catch( Exception e )
        {
        }

        if( BluetoothClient.getConnection( client ) == null )
        {
          return;
        }

        if( pending )
        {
          BluetoothClient.getConnection( client ).send( BluetoothClient.getHeader( client ) );

          pending = false;
        }
      }
    }
    catch( Exception e )
    {
      System.out.println( "Error in ClientSender data\t" + e );
    }
  }
}
