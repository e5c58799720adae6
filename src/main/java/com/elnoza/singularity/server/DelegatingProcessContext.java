/*
 * Wraps a nested process's context so that it reads and writes through the context of an enclosing
 * process. The constructor pushes the nested context's macros into the parent process's macro
 * handler, skipping names the parent context already defines; after that, getMacros reports none.
 * Observer registration, single-index location setters and operator libraries go to the parent
 * context, while the location lists are read from the wrapped nested context. The remaining
 * mutators throw a RuntimeException.
 */
package com.elnoza.singularity.server;

import com.rapidminer.ProcessContext;
import com.rapidminer.operator.libraries.OperatorLibrary;
import com.rapidminer.tools.Observer;
import com.rapidminer.tools.container.Pair;

import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;

public class DelegatingProcessContext extends ProcessContext {

    private static final long serialVersionUID = 7968312865696315487L;
    private ProcessContext parentProcessContext;
    private ProcessContext thisProcessContext;

    /**
     * Both the macro names and the macro handler come from the parent process, so its context must
     * already be set. Example: the parent context defines a=1 and the nested context defines a=2
     * and b=3; only b=3 is added to the parent's handler, so a keeps the value 1.
     */
    public DelegatingProcessContext(com.rapidminer.Process parentProcess, ProcessContext thisProcessContext) {
        this.parentProcessContext = parentProcess.getContext();
        this.thisProcessContext = thisProcessContext;
        // external macros take precedence over internal macros
        HashSet<String> definedMacros = new HashSet<>();
        parentProcessContext.getMacros().forEach(pair -> definedMacros.add(pair.getFirst()));
        // Only the parent's handler is written. The name check uses the parent context's macro
        // list, not macros already added to the handler.
        thisProcessContext.getMacros()
                .stream()
                .filter(pair -> !definedMacros.contains(pair.getFirst()))
                .forEach(pair -> parentProcess.getMacroHandler().addMacro(pair.getFirst(), pair.getSecond()));
    }

    public ProcessContext getParentProcessContext() {
        return parentProcessContext;
    }

    /**
     * Observers attach to the parent context, so they hear about changes made there, including
     * those from the index setters below.
     */
    @Override
    public void addObserverAsFirst(Observer<ProcessContext> observer, boolean fireUpdate) {
        parentProcessContext.addObserverAsFirst(observer, fireUpdate);
    }

    @Override
    public void addObserver(Observer<ProcessContext> observer, boolean fireUpdate) {
        parentProcessContext.addObserver(observer, fireUpdate);
    }

    @Override
    public void removeObserver(Observer<ProcessContext> observer) {
        parentProcessContext.removeObserver(observer);
    }

    @Override
    public List<String> getInputRepositoryLocations() {
        return thisProcessContext.getInputRepositoryLocations();
    }

    @Override
    public void setInputRepositoryLocations(List<String> inputRepositoryLocations) {
        // Replacing a whole list is rejected because the location lists are read from the nested
        // context and cannot be swapped through this wrapper.
        throw new RuntimeException("Method not supported.");
    }

    @Override
    public List<String> getOutputRepositoryLocations() {
        return thisProcessContext.getOutputRepositoryLocations();
    }

    public void setOutputRepositoryLocations(List<String> outputRepositoryLocations) {
        throw new RuntimeException("Method not supported.");
    }


    /**
     * Returns a new empty list on each call. The nested macros already live in the parent's macro
     * handler, and editing the returned list changes nothing.
     */
    @Override
    public List<Pair<String, String>> getMacros() {
        return new LinkedList<>();
    }

    public void updateMacroValue(int macroIndex, int pairIndex, String newValue) {
        throw new RuntimeException("Method not supported.");
    }

    public void addMacro(Pair<String, String> macro) {
        throw new RuntimeException("Method not supported.");
    }

    public void removeMacro(int index) {
        throw new RuntimeException("Method not supported.");
    }

    @Override
    public void setMacros(List<Pair<String, String>> macroMapping) {
        throw new RuntimeException("Method not supported.");
    }

    /**
     * Writes to the parent context at the given index, while getOutputRepositoryLocations reads
     * the nested context, so a value set here does not show through that getter.
     */
    @Override
    public void setOutputRepositoryLocation(int index, String location) {
        parentProcessContext.setOutputRepositoryLocation(index, location);
    }

    @Override
    public void setInputRepositoryLocation(int index, String location) {
        parentProcessContext.setInputRepositoryLocation(index, location);
    }

    public void removeOutputLocation(int rowIndex) {
        throw new RuntimeException("Method not supported.");
    }

    public void removeInputLocation(int rowIndex) {
        throw new RuntimeException("Method not supported.");
    }

    public void addOutputLocation(String path) {
        throw new RuntimeException("Method not supported.");
    }

    public void addInputLocation(String path) {
        throw new RuntimeException("Method not supported.");
    }

    public void superimpose(ProcessContext otherContext) {
        throw new RuntimeException("Method not supported.");
    }

    /**
     * Libraries are read from the parent context. Adding a library through this wrapper is
     * unsupported.
     */
    @Override
    public List<OperatorLibrary> getOperatorLibraries() {
        return parentProcessContext.getOperatorLibraries();
    }

    public void addOperatorLibrary(OperatorLibrary library, String oldLocation) {
        throw new RuntimeException("Method not supported.");
    }
}
