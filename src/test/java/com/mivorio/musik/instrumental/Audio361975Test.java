package com.mivorio.musik.instrumental;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class Audio361975Test extends AlbumScreenTest<Audio361975>
{
	@Override
	Class<Audio361975> screenClass()
	{
		return Audio361975.class;
	}

	@Override
	String album()
	{
		return "Audio361975";
	}

	@Override
	int rows()
	{
		return 4;
	}

	@Test
	public void showsItsListBuiltFromTheArraysWithoutRefresh()
	{
		assertEquals("Piano Nocturnes", screen.getTitle().toString());
		assertEquals("Nocturne in Blue", text(list().getChildAt(0), R.id.title));
		assertNull(option(R.id.refresh));
	}
}
