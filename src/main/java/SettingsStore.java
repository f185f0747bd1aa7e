/*
 * Keeps four settings as records in one record store, which is opened again for each read or write
 * and closed afterwards. The first open creates the store and adds defaults in order. In a fresh
 * store, records 1 to 4 hold a five-character value, the level, the gender and the server address.
 */
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

/*************************************************
 * 配置文件信息
 *************************************************/
public final class SettingsStore 
{
	//配置文件数据库名称
	private String storeName;
    //尝试打开配置文件数据库，不存在时创建并写入默认配置
	private RecordStore openStore()
	{
		RecordStore rs = null;
		
		// The store is looked up by name first, so an existing store is opened without adding the
		// defaults a second time.
		String[] names = RecordStore.listRecordStores();
		if ( names == null ) 
			names = new String[0];

		for (int i = 0; i < names.length; i++ ) 
		{
			if ( names[i].equals(storeName ))
			{
				try { rs = RecordStore.openRecordStore(storeName, false); }
				catch(RecordStoreException rsEx) { }
				
				return rs;
			}
		}
		
		
		try {rs = RecordStore.openRecordStore(storeName, true);}
		catch(RecordStoreException rsEx) { }				

		//设置默认配置
		try 
		{
			byte[] data0 = "00000".getBytes();
			//级别
			byte[] data1 = "0".getBytes();
			//默认性别
			byte[] data2 = "0".getBytes();
			//服务器ip
			byte[] data3 = "203.0.113.79".getBytes();

			rs.addRecord(data0, 0, data0.length); 
			rs.addRecord(data1, 0, data1.length);
			rs.addRecord(data2, 0, data2.length);
			rs.addRecord(data3, 0, data3.length);

		} 
		catch (Exception ex) { }
		
		return rs;
	}

	//构造函数
	public SettingsStore(String storeName)
	{
		this.storeName = storeName;
	}

	//读取配置文件数据库
	public final String readRecord(int index)
	{
		// If the store can't be opened or the record is missing, the exception is caught and "0"
		// is returned.
		String result="0";
		byte[] bd = null;
		
		RecordStore rs = openStore();
		try 
		{
			bd = rs.getRecord(index);
			result = new String(bd);
			rs.closeRecordStore();
		} 
		catch (Exception e) { System.out.print(e.toString());}
		
		return result;
	}

	//写入配置文件数据库
	public final void writeRecord( byte index, String result)
	{
		String tmp="";
		//服务器ip记录：把补零的四段地址转换为普通的点分形式
		if ( index == 4 )
		{
				tmp += Integer.parseInt(result.substring(0, 3));
				tmp += "." + Integer.parseInt(result.substring(4, 7));
				tmp += "." + Integer.parseInt(result.substring(8, 11));
				tmp += "." + Integer.parseInt(result.substring(12, 15));
						
			result = tmp;
		}

		byte[] bd = result.getBytes();
		RecordStore rs = openStore();
		try 
		{
			rs.setRecord( index, bd, 0, bd.length);
			rs.closeRecordStore();
		} 
		catch (Exception e) { }
	}
}
