package eu.bratavex.claims.model;

import lombok.Getter;
import lombok.Setter;

/**
 * A community manager as the manager registry returns it.
 */
@Getter
@Setter
public class ManagerInfo {
	private String email;
	private String name;
}
