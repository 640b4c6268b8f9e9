/*
 * Picks weighted random events. Event data lives in parallel arrays indexed by event position:
 * eventObjects, eventIDs, probabilities and overriddenProbabilities, with sumProbability caching
 * the total of the non-negative weights that the selection walk draws against. An init method or a
 * load must run first, since the no-argument constructor leaves every array null; the init methods
 * return this for chaining. A picked index that has an entry in subEvents defers to that nested
 * generator. Two binary formats exist: one without event objects and one that writes them through
 * a callback.
 */
package com.evvitro.games.lib.util;

import com.evvitro.games.engine.core.IntRef;
import com.evvitro.games.engine.core.M;
import com.evvitro.games.engine.core.P;
import com.evvitro.games.lib.interop.ExtendedRunnable;
import com.evvitro.games.lib.interop.F;
import com.evvitro.games.lib.interop.NSData;
import com.evvitro.games.lib.interop.NSDictionary;
import com.evvitro.games.lib.interop.NSMutableArray;
import com.evvitro.games.lib.interop.NSMutableData;
import com.evvitro.games.lib.interop.NSMutableDictionary;
import com.evvitro.games.lib.interop.NSNumber;

import java.util.Arrays;

public class RandomEventGenerator<T>
{
    public NSMutableArray<Object> eventObjects;// set of objects for events
    public int[] eventIDs;              // set of event ID's
    public float[] probabilities;              // set of event probabilities
    /**
     * Holds the value an override replaced, so restoreProbabilityForEvent can put it back.
     */
    public float[] overriddenProbabilities;    // temporary set of probabilities (MAXFLOAT = none)
    /**
     * Recomputed by the setters as the sum of max(p, 0); the selection walk scales its random draw
     * by it, so it must match the array.
     */
    public float sumProbability;               // sum cache
    public int eventCount;                     // counts number of events
    /**
     * Keyed by event index, not event ID.
     */
    public NSMutableDictionary<NSNumber, RandomEventGenerator> subEvents; // track sub events
    
    // creates newEventCount events with IDs 0..newEventCount-1 and zero probability
    public RandomEventGenerator initWithEventCount(int newEventCount)
    {
        // Objects start as NSNumber(i) placeholders, IDs as their index, weights as zero and
        // overrides as the F.MAXFLOAT no-override marker.
        eventCount = newEventCount;
        eventObjects = P.mutableArrayPWP.next();
        eventIDs = new int[eventCount];
        probabilities = new float[eventCount];
        overriddenProbabilities = new float[eventCount];
        subEvents = new NSMutableDictionary<NSNumber, RandomEventGenerator>(eventCount);
        for (int i = 0; i < eventCount; i++) 
        {
            eventObjects.addObject(new NSNumber(i));
            eventIDs[i] = i; 
            probabilities[i] = 0.0f; 
            overriddenProbabilities[i] = F.MAXFLOAT;
        }
        return this;
    }
    
    // adds passed eventCount events to the generator with listed event IDs
    // if probabilities are null then all events are considered equally 
    // probable (each has probabilty 1) otherwise list of probabilities 
    // passed are setup for corresponding events
    public RandomEventGenerator initWithEventCount(int newEventCount, int[] newEventIDs, float[] newProbabilities, boolean scaleToOne)
    {        
        // newEventIDs must hold at least newEventCount entries; with null probabilities and
        // scaleToOne, three events get 1/3 each and the sum becomes 1.
        initWithEventCount(newEventCount);
        for (int i = 0; i < eventCount; i++) 
        {
            eventIDs[i] = newEventIDs[i];
            probabilities[i] = (newProbabilities != null ? newProbabilities[i]: 1.0f);
        }
        recalculateSumProbability();
        if (scaleToOne) scaleProbabilitiesToOne();
        return this;
    }

    // adds passed eventCount events to the generator, all with probability of newProbability
    public RandomEventGenerator initWithEventCount(int newEventCount, float newProbability)
    {
        initWithEventCount(newEventCount);
        for (int i = 0; i < eventCount; i++) 
        {
            probabilities[i] = newProbability;
        }
        // Set directly instead of recalculated: four events at 0.25 give 1.0, and a negative
        // weight gives a sum of 0 since negatives count as zero.
        sumProbability = eventCount * M.MAX(newProbability, 0.0f);
        return this;
    }
    
    public RandomEventGenerator initWithEventObjectsAndProbabilities(NSDictionary<String, NSNumber> newEventObjectsAndProbabilities)
    {        
        initWithEventCount(newEventObjectsAndProbabilities.count());
        int index = 0;
        // Event order follows the dictionary's key iteration; eventIDs stay 0..n-1 so returned IDs
        // index straight into eventObjects.
        for (Object key : newEventObjectsAndProbabilities.keySet())
        {
            eventObjects.replaceObjectAtIndex(index, key);
            probabilities[index] = newEventObjectsAndProbabilities.get(key).floatValue();
            index++;
        }
        recalculateSumProbability();
        return this;
    }
    
    /**
     * Used for nested generators when loading the format that carries no event objects.
     */
    private RandomEventGenerator initFromData(NSData data, IntRef undatalen)
    {
        loadFromData(data, undatalen);
        return this;
    }
    
    /**
     * Loads straight from data in the object-carrying format, so no init call is needed
     * afterwards.
     */
    public RandomEventGenerator(NSData data, IntRef undatalen, ExtendedRunnable<Object> unDataEventObjectCallback)
    {
        loadFromData(data, undatalen, unDataEventObjectCallback);
    }
    
    public RandomEventGenerator initFromData(NSData data, IntRef undatalen, ExtendedRunnable<Object> unDataEventObjectCallback)
    {
        loadFromData(data, undatalen, unDataEventObjectCallback);
        return this;
    }
    
    /**
     * Leaves all fields unset; follow with an init or load method.
     */
    public RandomEventGenerator()
    {
    }
    
    public void dealloc()
    {
    }
    
    public void recalculateSumProbability()
    {
        sumProbability = 0.0f;
        for (int i = 0; i < eventCount; i++) 
        {
            // Negative weights count as zero here and in the selection walk.
            sumProbability += M.MAX(probabilities[i], 0.0f);
        }
    }
    
    public T objectForEvent(int event) { return (T)eventObjects.get(event); }
    /**
     * This replaces the object at the index, leaving later objects in place.
     */
    public void setObject(T obj, int event) { eventObjects.replaceObjectAtIndex(event, obj != null ? obj: new NSNumber(event)); }
    
    public float probabilityForEvent(int event) { return probabilities[event]; }
    
    public void setProbability(float probability, int event) 
    { 
        probabilities[event] = probability;  
        recalculateSumProbability();
    }
    
    public void setAllProbabilities(float[] probability) 
    { 
        // probability must hold at least eventCount entries; extra entries are ignored.
        System.arraycopy(probability, 0, probabilities, 0, eventCount);
        recalculateSumProbability();
    }
    
    public void incrementProbability(float probability, int event) 
    { 
        probabilities[event] += probability;
        recalculateSumProbability();
    }
    
    public void multiplyProbability(float probability, int event) 
    { 
        probabilities[event] *= probability; 
        recalculateSumProbability();
    }
    
    public void overrideProbability(float probability, int event) 
    { 
        // Only the first override stores the original, so overriding 2 with 5 then 7 still
        // restores 2.
        if (overriddenProbabilities[event] == F.MAXFLOAT) overriddenProbabilities[event] = probabilities[event]; 
        setProbability(probability, event); 
    }

    public void restoreProbabilityForEvent(int event) 
    { 
        // No-op when no override is active.
        if (overriddenProbabilities[event] != F.MAXFLOAT) 
        { 
            setProbability(overriddenProbabilities[event], event); 
            overriddenProbabilities[event] = F.MAXFLOAT; 
        }
    }
    
    public void restoreAllProbabilities() 
    { 
        for (int i = 0; i < eventCount; i++) restoreProbabilityForEvent(i); 
    }

    public void setOverriddenProbability(float probability, int event) 
    { 
        // These three change only the value that will be restored, and do nothing when no override
        // is active; the live weight is untouched.
        if (overriddenProbabilities[event] != F.MAXFLOAT) overriddenProbabilities[event] = probability; 
    }

    public void incrementOverriddenProbability(float probability, int event) 
    { 
        if (overriddenProbabilities[event] != F.MAXFLOAT) overriddenProbabilities[event] += probability; 
    }
    
    public void multiplyOverriddenProbability(float probability, int event) 
    { 
        if (overriddenProbabilities[event] != F.MAXFLOAT) overriddenProbabilities[event] *= probability; 
    }
    
    public void scaleProbabilitiesToOne()
    {
        sumProbability = 0.0f;
        // Sums raw weights, negatives included, unlike recalculateSumProbability; with a total of
        // zero or less nothing is scaled.
        for (int i = 0; i < eventCount; i++) sumProbability += probabilities[i];
        if (sumProbability > 0.0f)
        {
            for (int i = 0; i < eventCount; i++) probabilities[i] /= sumProbability;
            sumProbability = 1.0f;
        }
    }
    
    public void invertProbabilities()
    {
        if (sumProbability > 0.0f)
        {
            for (int i = 0; i < eventCount; i++) 
            {
                if (probabilities[i] != 0.0f) 
                {
                    // Weights become sum divided by weight: 1 and 3 with sum 4 turn into 4 and
                    // 4/3, so the rarer event becomes the likelier; zero weights stay zero.
                    probabilities[i] = sumProbability / probabilities[i];
                }
            }
            recalculateSumProbability();
        }
    }

    public RandomEventGenerator subEventsForIndex(int event) { return subEvents.get(new NSNumber(event));  }
    public void setSubEvents(RandomEventGenerator subEventGenerator, int event) 
    {
        subEvents.setObject(subEventGenerator, new NSNumber(event));
    }
    
    // adds event with probability 0
    // @return index of added event
    public int addEvent()
    {        
        // Each add grows the three arrays by one with Arrays.copyOf, copying the old entries, then
        // fills the new last slot.
        eventCount++;
        
        eventIDs = Arrays.copyOf(eventIDs, eventCount);
        probabilities = Arrays.copyOf(probabilities, eventCount);
        overriddenProbabilities = Arrays.copyOf(overriddenProbabilities, eventCount);
        
        eventObjects.addObject(NSNumber.numberWithInt(eventCount - 1));
        eventIDs[eventCount - 1] = eventCount - 1;
        // A zero weight leaves sumProbability unchanged.
        probabilities[eventCount - 1] = 0.0f;
        overriddenProbabilities[eventCount - 1] = F.MAXFLOAT;
        return eventCount - 1;
    }

    // adds event with the given event ID and probability
    // @return index of added event
    public int addEventWithEventID(int newEventID, float newProbability)
    {        
        eventCount++;
        
        eventIDs = Arrays.copyOf(eventIDs, eventCount);
        probabilities = Arrays.copyOf(probabilities, eventCount);
        overriddenProbabilities = Arrays.copyOf(overriddenProbabilities, eventCount);
        
        eventObjects.addObject(NSNumber.numberWithInt(eventCount - 1));
        eventIDs[eventCount - 1] = newEventID;
        probabilities[eventCount - 1] = newProbability;
        overriddenProbabilities[eventCount - 1] = F.MAXFLOAT;
        
        // Added incrementally rather than recalculated, with negatives counted as zero.
        sumProbability += M.MAX(newProbability, 0.0f);
        return eventCount - 1;
    }

    // adds event with the given object and probability
    // @return index of added event
    public int addEventWithObject(Object newObject, float newProbability)
    {
        eventCount++;
        
        eventIDs = Arrays.copyOf(eventIDs, eventCount);
        probabilities = Arrays.copyOf(probabilities, eventCount);
        overriddenProbabilities = Arrays.copyOf(overriddenProbabilities, eventCount);
        
        eventObjects.addObject(newObject);
        // The ID equals the new index, so randomObject finds this object by the returned ID.
        eventIDs[eventCount - 1] = eventCount - 1;
        probabilities[eventCount - 1] = newProbability;
        overriddenProbabilities[eventCount - 1] = F.MAXFLOAT;
        
        sumProbability += M.MAX(newProbability, 0.0f);
        return eventCount - 1;
    }

    
    
    // return random event depending on distribution
    public int randomEvent() { return randomEventWithProbabilityMultiplier(1.0f); }  // return ID of one of saved events
    
    // return random event depending on distribution modified by multiplier
    public int randomEventWithProbabilityMultiplier(float multiplier)        // return ID of one of saved events
    {
        // Dividing through by a positive multiplier, the walk compares sumProbability * min(r,
        // 1/multiplier) with the plain weights; a multiplier of 1 gives an ordinary weighted pick.
        float num = sumProbability * M.MIN(Util.randomFloat() * multiplier, 1.0f);
        
        int i = 0;
        // Subtracts each clamped, scaled weight while num covers it, never passing the last index:
        // weights 1 and 3 (sum 4), multiplier 1 and a draw of 0.5 give num 2, which passes event 0
        // (num 1) and stops at event 1. Zero-weight events are always passed unless last.
        while ( i < (eventCount - 1) && num >= M.MAX(probabilities[i], 0.0f) * multiplier)
        {
            num -= M.MAX(probabilities[i], 0.0f) * multiplier;
            i++;
        }
        
        // A nested generator for the chosen index replaces this pick with its own, using the same
        // multiplier.
        RandomEventGenerator subEventGenerator = subEvents.get(new NSNumber(i));
        if (subEventGenerator != null)
        {
            return subEventGenerator.randomEventWithProbabilityMultiplier(multiplier);
        }

        return eventIDs[i];
    }
    

    // return object of random event depending on distribution
    public T randomObject() { return (T)eventObjects.get(randomEventWithProbabilityMultiplier(1.0f)); }

    /**
     * The returned event ID is used as an index into eventObjects, so IDs must match positions for
     * the right object to come back.
     */
    public T randomObjectWithProbabilityMultiplier(float multiplier) { return (T)eventObjects.get(randomEventWithProbabilityMultiplier(multiplier)); }
    
    public void loadFromData(NSData data, IntRef undatalen)
    {                   
        F.free(eventIDs);
        F.free(probabilities);
        F.free(overriddenProbabilities);
        
        // Reads the count, then IDs, weights, overrides and the cached sum in the order saveToData
        // writes them; this format stores no objects, so each slot gets an NSNumber(i)
        // placeholder.
        eventCount = data.getBytes(eventCount, undatalen, F.sizeof(eventCount));        
        eventObjects = new NSMutableArray<Object>().initWithCapacity(eventCount);        
        for (int i = 0; i < eventCount; i++) eventObjects.addObject(NSNumber.numberWithInt(i));          
        eventIDs = data.getBytes(eventIDs = new int[eventCount], undatalen, eventCount * F.sizeof("int"));
        probabilities = data.getBytes(probabilities = new float[eventCount], undatalen, eventCount * F.sizeof("float"));
        overriddenProbabilities = data.getBytes(overriddenProbabilities = new float[eventCount], undatalen, eventCount * F.sizeof("float"));        
        sumProbability = data.getBytes(sumProbability, undatalen, F.sizeof(sumProbability));
        
        subEvents = new NSMutableDictionary<NSNumber, RandomEventGenerator>().initWithCapacity(eventCount);
        // A count of sub-generators follows, each as its event index then a nested generator in
        // the same format, read recursively.
        for (int count = data.getIntAtIndex(undatalen); count != 0; count--)
        {
            int index = data.getIntAtIndex(undatalen);
            subEvents.setObject(new RandomEventGenerator().initFromData(data, undatalen), NSNumber.numberWithInt(index));
        }
    }
    
    public void saveToData(NSMutableData data)
    {                
        data.appendBytes(eventCount, F.sizeof(eventCount));        
        data.appendBytes(eventIDs, eventCount * F.sizeof("int"));
        data.appendBytes(probabilities, eventCount * F.sizeof("float"));
        data.appendBytes(overriddenProbabilities, eventCount * F.sizeof("float"));   
        data.appendBytes(sumProbability, F.sizeof(sumProbability));
        
        // Sub-generators are written as a count, then index and nested data for each, matching the
        // loop in loadFromData.
        data.appendInt(subEvents.count());
        for (NSNumber i : subEvents.keySet())
        {
            data.appendInt(i.intValue());
            subEvents.get(i).saveToData(data);
        }
    }
    
    
    public void loadFromData(NSData data, IntRef undatalen, ExtendedRunnable<Object> unDataEventObjectCallback)
    {                   
        F.free(eventIDs);
        F.free(probabilities);
        F.free(overriddenProbabilities);
        
        eventCount = data.getBytes(eventCount, undatalen, F.sizeof(eventCount));        
        eventObjects = new NSMutableArray<Object>().initWithCapacity(eventCount);        
        for (int i = 0; i < eventCount; i++) 
        {
            // A true flag means the callback reads the object, given the read position undatalen;
            // otherwise a placeholder is used.
            if (data.getBoolAtIndex(undatalen))
            {
                eventObjects.addObject(unDataEventObjectCallback.callback(undatalen));
            }
            else
            {
                eventObjects.addObject(NSNumber.numberWithInt(i));
            }
        }          
        eventIDs = data.getBytes(eventIDs = new int[eventCount], undatalen, eventCount * F.sizeof("int"));
        probabilities = data.getBytes(probabilities = new float[eventCount], undatalen, eventCount * F.sizeof("float"));
        overriddenProbabilities = data.getBytes(overriddenProbabilities = new float[eventCount], undatalen, eventCount * F.sizeof("float"));        
        sumProbability = data.getBytes(sumProbability, undatalen, F.sizeof(sumProbability));
        
        subEvents = new NSMutableDictionary<NSNumber, RandomEventGenerator>().initWithCapacity(eventCount);
        for (int count = data.getIntAtIndex(undatalen); count != 0; count--)
        {
            int index = data.getIntAtIndex(undatalen);
            // Nested generators are read with the same callback.
            subEvents.setObject((new RandomEventGenerator().initFromData(data, undatalen, unDataEventObjectCallback)), NSNumber.numberWithInt(index));
        }
    }
    
    /**
     * Each event writes a flag, then cb writes the object when the flag is true; the arrays, sum
     * and sub-generators follow as in the plain format.
     */
    public void saveToData(NSMutableData data, ExtendedRunnable<Object> cb)
    {                
        data.appendBytes(eventCount, F.sizeof(eventCount));   
        int i;
        for (i = 0; i < eventCount; i++) 
        {
            // Every NSNumber is written as absent and reloads as a placeholder of its index, even
            // one set through setObject.
            data.appendBool(!(eventObjects.get(i) instanceof NSNumber));
            if (!(eventObjects.get(i) instanceof NSNumber))
                cb.callback(eventObjects.get(i));
        }      
        data.appendBytes(eventIDs, eventCount * F.sizeof("int"));
        data.appendBytes(probabilities, eventCount * F.sizeof("float"));
        data.appendBytes(overriddenProbabilities, eventCount * F.sizeof("float"));   
        data.appendBytes(sumProbability, F.sizeof(sumProbability));
        
        // The callback is passed down so nested objects use the same encoding.
        data.appendInt(subEvents.count());
        for (NSNumber index : subEvents.keySet())
        {
            data.appendInt(index.intValue());
            subEvents.get(index).saveToData(data, cb);
        }
    }
}
