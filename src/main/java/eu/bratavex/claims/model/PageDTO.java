package eu.bratavex.claims.model;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.Setter;

import java.util.List;

/**
 * One page of results with its position and the totals.
 */
@Getter
@Setter
@AllArgsConstructor
public class PageDTO<T> {
	private List<T> data;
	private int page;
	private int size;
	private long totalElements;
	private int totalPages;
}
