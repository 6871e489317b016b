/*
 * Collects component objects handed to it during inflation and fans service lifecycle calls out to
 * them. addChild keeps every ComponentAction child in registration order and logs anything else.
 * initialize3 runs each component's initialize and reset runs each component's clearUserData, both
 * before the base class step. A failing component is logged and skipped so the rest still run.
 */
package com.zenrivio.component;

import android.content.Context;
import android.util.AttributeSet;

import com.intel.android.inflate.Inflater;
import com.intel.android.logging.LogFacade;
import com.intel.android.service.BaseService;

import java.util.LinkedList;

/**
 * DataAgent dispatches initialization and user data reset to the registered components
 */
public class DataAgent extends BaseService implements Inflater.Callback<Object>
{
	/**
	 * Filled only by addChild and walked in insertion order; adding the same object twice makes it
	 * run twice.
	 */
	private final LinkedList<ComponentAction> components = new LinkedList<ComponentAction>();
	
	public DataAgent(final Context context)
	{
		this(context, null);
	}

	/**
	 * The attribute set is accepted for inflation but not used.
	 */
	public DataAgent(final Context context, final AttributeSet attrs)
	{
		super(context);
	}

	@Override
	public void initialize3()
	{
		for (final ComponentAction action : this.components)
		{
			// Throwable is caught so one broken component cannot stop the others or the base
			// initialization.
			try
			{
				action.initialize();
			}
			catch (final Throwable e)
			{
				if (LogFacade.isLoggable("ComponentManagerImpl", 5))
				{
					LogFacade.info("ComponentManagerImpl", action.getClass() + " initialize failed", e);
				}
			}
		}
		
		// The base class initializes after every component has had its turn.
		super.initialize3();
	}

	@Override
	public String getName2()
	{
		return "mfe.component";
	}

	@Override
	public void addChild(final Object parent)
	{
		if (parent instanceof ComponentAction)
		{
			// Non-component children are dropped here; only this branch changes the list.
			this.components.add((ComponentAction) parent);
		}
		else
		{
			if (LogFacade.isLoggable("ComponentManagerImpl", 5))
			{
				LogFacade.warn("ComponentManagerImpl", "addItem() doens't support " + parent.getClass());
			}
		}
	}

	@Override
	public void onInflateFinished()
	{
	}

	@Override
	public void reset()
	{
		for (final ComponentAction action : this.components)
		{
			try
			{
				action.clearUserData();
			}
			catch (final Throwable e)
			{
				if (LogFacade.isLoggable("ComponentManagerImpl", 5))
				{
					LogFacade.info("ComponentManagerImpl", action.getClass() + "clearUserData failed", e);
				}
			}
		}
		
		// Components clear their data before the base class resets.
		super.reset();
	}
}
