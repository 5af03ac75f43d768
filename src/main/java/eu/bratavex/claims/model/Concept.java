package eu.bratavex.claims.model;

import lombok.Getter;
import lombok.Setter;

import java.util.List;

/**
 * A context, category or concept as the contexts API returns it; concepts holds its children.
 */
@Getter
@Setter
public class Concept {
	private String id;
	private String label;
	private String type;
	private List<Concept> concepts;
}
