-- 预算调整单审核的事务锁表
CREATE TABLE t_eb_transaction (fid BIGINT PRIMARY KEY, fcount INT);
INSERT INTO t_eb_transaction (fid, fcount) VALUES (8888, 0);
