// Stand-in for the host platform's API, written from this plug-in's calls; not the host itself.
package com.rapidminer.operator.learner.meta;

import java.util.List;

import com.rapidminer.operator.Model;

/**
 * A model made of other models.
 */
public interface MetaModel extends Model {

	List<? extends Model> getModels();
}
