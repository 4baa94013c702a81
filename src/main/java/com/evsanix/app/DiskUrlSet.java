/*
 * Deduplicates strings by hashing each to SHA-256 and storing the digest in a linear-probing
 * table, so add returns true only for a value not seen before. Each add may first call grow, which
 * doubles the in-memory array until it reaches its limit, then writes it to the file. After that,
 * every doubling streams the old file into a freshly mapped ".grow" file and renames it over the
 * original. close releases the table and deletes both files.
 */
package com.evsanix.app;

import java.io.BufferedInputStream;
import java.io.Closeable;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InterruptedIOException;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.MappedByteBuffer;
import java.nio.channels.FileChannel;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

// Open-addressing hash set of SHA-256 digests; each slot is a used flag followed by 32 digest bytes.
// Starts in memory and moves to a memory-mapped file once the in-memory limit is reached.
final class DiskUrlSet implements Closeable {
 /**
  * 1<<18 slots of 33 bytes is 8,650,752 bytes, the largest array kept in memory.
  */
 private static final int MAX_MEMORY_CAPACITY=1<<18,SLOT_BYTES=33;
 private final File file,growth;private MappedByteBuffer mapped;private RandomAccessFile table;private byte[]memory;private final MessageDigest digest;
 /**
  * Capacity stays a power of two so masking with capacity-1 acts as modulo.
  */
 private int capacity=1<<16,size;
 /**
  * SHA-256 is required on every Java platform, so its absence is treated as impossible.
  */
 DiskUrlSet(File source)throws IOException{file=source;growth=new File(source.getPath()+".grow");memory=new byte[capacity*SLOT_BYTES];try{digest=MessageDigest.getInstance("SHA-256");}catch(NoSuchAlgorithmException missing){throw new AssertionError(missing);}}
 /**
  * Growth runs before inserting once load reaches 70%: with 65536 slots the add made when size is
  * 45876 doubles the table first.
  */
 boolean add(String value)throws IOException{if(size>=capacity*0.7)grow();byte[]hash=digest.digest(value.getBytes(StandardCharsets.UTF_8));boolean inserted=memory!=null?insert(memory,capacity,hash):insert(mapped,capacity,hash);if(inserted)size++;return inserted;}
 /**
  * The start slot comes from the first four digest bytes, read big-endian and masked; the
  * exception is reached only after probing every slot.
  */
 private static boolean insert(byte[]bytes,int cap,byte[]hash)throws IOException{int index=(((hash[0]&255)<<24)|((hash[1]&255)<<16)|((hash[2]&255)<<8)|(hash[3]&255))&(cap-1);for(int probe=0;probe<cap;probe++){int start=index*SLOT_BYTES;if(bytes[start]==0){bytes[start]=1;System.arraycopy(hash,0,bytes,start+1,hash.length);return true;}boolean same=true;for(int i=0;i<hash.length;i++)if(bytes[start+1+i]!=hash[i]){same=false;break;}if(same)return false;index=(index+1)&(cap-1);}throw new IOException("Não foi possível indexar os links do catálogo.");}
 /**
  * Absolute get and put leave the buffer position untouched.
  */
 private static boolean insert(ByteBuffer bytes,int cap,byte[]hash)throws IOException{int index=(((hash[0]&255)<<24)|((hash[1]&255)<<16)|((hash[2]&255)<<8)|(hash[3]&255))&(cap-1);for(int probe=0;probe<cap;probe++){int start=index*SLOT_BYTES;if(bytes.get(start)==0){bytes.put(start,(byte)1);for(int i=0;i<hash.length;i++)bytes.put(start+1+i,hash[i]);return true;}boolean same=true;for(int i=0;i<hash.length;i++)if(bytes.get(start+1+i)!=hash[i]){same=false;break;}if(same)return false;index=(index+1)&(cap-1);}throw new IOException("Não foi possível indexar os links do catálogo.");}
 /**
  * The spill falls through into a file doubling; setLength(0) clears any leftover ".grow" content
  * so new slots read as empty, and the table is closed before the rename.
  */
 private void grow()throws IOException{if(memory!=null&&capacity<MAX_MEMORY_CAPACITY){int nextCapacity=capacity*2;byte[]grown=new byte[nextCapacity*SLOT_BYTES];byte[]hash=new byte[32];for(int slot=0;slot<capacity;slot++)if(memory[slot*SLOT_BYTES]!=0){System.arraycopy(memory,slot*SLOT_BYTES+1,hash,0,hash.length);insert(grown,nextCapacity,hash);}memory=grown;capacity=nextCapacity;return;}if(memory!=null){try(FileOutputStream output=new FileOutputStream(file)){output.write(memory);}memory=null;table=new RandomAccessFile(file,"rw");}if(capacity>=1<<25)throw new IOException("O catálogo excedeu a capacidade de indexação do aparelho.");int nextCapacity=capacity*2;try(RandomAccessFile freshTable=new RandomAccessFile(growth,"rw");DataInputStream input=new DataInputStream(new BufferedInputStream(new FileInputStream(file),1<<16))){freshTable.setLength(0);freshTable.setLength((long)nextCapacity*SLOT_BYTES);MappedByteBuffer freshMapped=freshTable.getChannel().map(FileChannel.MapMode.READ_WRITE,0,(long)nextCapacity*SLOT_BYTES);byte[]hash=new byte[32];for(int slot=0;slot<capacity;slot++){if(Thread.currentThread().isInterrupted())throw new InterruptedIOException();int flag=input.readUnsignedByte();input.readFully(hash);if(flag==1)insert(freshMapped,nextCapacity,hash);}}table.close();if(!growth.renameTo(file))throw new IOException("Não foi possível atualizar o índice de links no aparelho.");table=new RandomAccessFile(file,"rw");capacity=nextCapacity;mapped=table.getChannel().map(FileChannel.MapMode.READ_WRITE,0,(long)capacity*SLOT_BYTES);}
 /**
  * The finally block still deletes both files when closing the table fails.
  */
 @Override public void close()throws IOException{try{if(table!=null)table.close();}finally{memory=null;mapped=null;file.delete();growth.delete();}}
}
