/*
 * A data list with status and code strings, filled by the all-arguments constructor.
 */
package eu.bratavex.claims.model;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.Setter;

import java.util.List;

@Getter
@Setter
@AllArgsConstructor
public class ResponseDTO<T> {
	private List<T> data;
	private String status;
	private String code;
}
